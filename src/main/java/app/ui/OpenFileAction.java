/*
 * Lets the user pick a new cache directory through a directory-only chooser that opens at the
 * current cache directory. The solver's cache directory changes only when a choice is approved and
 * the chosen directory exists.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * Listener for the button that chooses the cache directory.
 */
final class OpenFileAction implements ActionListener {
    private MainTabs owner;

    OpenFileAction(MainTabs parent) {
        owner = parent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void actionPerformed(ActionEvent e) {
        JFileChooser fc = new JFileChooser();
        fc.setCurrentDirectory(SolverEngine.getCacheDir());
        fc.setDialogTitle(FrequencyCounter.unshift1(new char[]{}));
        fc.setAcceptAllFileFilterUsed(false);
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int ret = fc.showOpenDialog(StrategyPanel.frame);
        File f;

        // Cancelling, a null selection or a missing directory leaves the current cache directory
        // unchanged.
        if (ret == JFileChooser.APPROVE_OPTION && (f = fc.getSelectedFile()) != null && f.exists())
            SolverEngine.setCacheDir(f);
    }
}
