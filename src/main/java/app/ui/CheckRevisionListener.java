/*
 * Handles a button click by showing either an information dialog or, in its own frame, the
 * strategy table built for the current state, depending on the solver's root node and game type.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.JTable;

/**
 * Shows the strategy table for the current state in a separate frame.
 */
final class CheckRevisionListener implements ActionListener {
    private MainTabs owner;

    CheckRevisionListener(MainTabs parent) {
        owner = parent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void actionPerformed(ActionEvent e) {
        // Does nothing until a solve has produced a root node.
        if (SolverEngine.rootNode == null) return;
        // Game type 3 gets only a message, never a table.
        if (StrategyPanel.gameType == 3) {
            JOptionPane.showMessageDialog(null, FrequencyCounter.unshift1(new char[]{}), "Information",
                    JOptionPane.PLAIN_MESSAGE);
            return;
        }

        int phase = MainTabs.currentState().phase;

        // When the current state is in the same phase as the root node, only a message is shown.
        if (SolverEngine.rootNode.phase == phase) {
            JOptionPane.showMessageDialog(null, FrequencyCounter.unshift1(new char[]{}), "Information",
                    JOptionPane.PLAIN_MESSAGE);
        } else {
            JTable table = SolverEngine.buildStrategyTable(MainTabs.currentState());
            MainTabs.showInFrame(FrequencyCounter.unshift1(new char[]{}), table);
        }
    }
}
