package app.ui;

import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Panel whose minimum size follows the button bar's preferred size.
 */
final class MinimumSizePanel extends JPanel {

	/** Scope for inner classes. */
	private MainTabs owner;

	MinimumSizePanel(final MainTabs owner, final LayoutManager layout) {
		super(layout);
		this.owner = owner;
	}

	@Override
	public final Dimension getMinimumSize() {
		return MainTabs.buttonBar.getPreferredSize();
	}

}
