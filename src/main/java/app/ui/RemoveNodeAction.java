package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An action to perform on removing a node from the game tree
 */
final class RemoveNodeAction
        implements ActionListener {
    private StrategyPanel panel;

    RemoveNodeAction(StrategyPanel instance) {
        panel = instance;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        if (StrategyPanel.rootNode != null && !StrategyPanel.rootNode.isRoot() && StrategyPanel.rootNode.getLevel() != 0)
            StateTree.removeNode(StrategyPanel.rootNode);
    }
}
