/*
 * Confirms closing the main window. The program exits at once when no solver regrets are loaded;
 * otherwise it exits only after the user picks the first option of a warning dialog.
 */
package app.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;

/**
 * Window listener to confirm exit if data is loaded.
 */
final class ExitConfirmListener extends WindowAdapter {
    private final String title;

    ExitConfirmListener(String title) {
        super();
        this.title = title;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void windowClosing(WindowEvent e) {
        if (SolverEngine.nodeRegrets == null)
            System.exit(0);

        Object[] options = new Object[]{new StringBuilder(FrequencyCounter.unshift1(new char[]{})), new StringBuilder("")};
        int ret = JOptionPane.showOptionDialog(StrategyPanel.frame, FrequencyCounter.unshift1(new char[]{}), title,
                JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);

        // Index 0 is the first option. The second option is the default, and closing the dialog
        // returns a negative value, so neither of these exits here.
        if (ret == 0)
            System.exit(0);
    }
}
