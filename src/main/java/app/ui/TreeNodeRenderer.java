package app.ui;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * A renderer for the tree view displaying the state of hands
 * tracked and navigated by the user
 */
final class TreeNodeRenderer extends DefaultTreeCellRenderer {
	private static final long serialVersionUID = 1895370126509131644L;

	@Override
	public final Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
														boolean expanded, boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		if (value instanceof Labels) {
			Labels node = (Labels) value;
			setIcon(StrategyPanel.createIcon(node.state.turn, node.state.phase));
			setOpaque(false);
		}
		return this;
	}
}
