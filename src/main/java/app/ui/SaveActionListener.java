/*
 * Asks how to save the current state through a StorageOptionsPanel dialog and then resolves the
 * target file. It reuses SolverEngine.currentFile or builds a name in the cache directory. The
 * file and the panel's chosen option go to SolverEngine.startLoadThread.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JOptionPane;

/**
 * Save state button listener.
 */
final class SaveActionListener implements ActionListener {

	/** Scope for inner classes. */
	private MainTabs owner;

	SaveActionListener(final MainTabs owner) {
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(final ActionEvent evt) {
		StorageOptionsPanel panel = new StorageOptionsPanel();
		String[] options = {
				FrequencyCounter.unshift21(new char[]{}),
				"Save as ...",
				"Cancel"
		};
		var result = JOptionPane.showOptionDialog(
				StrategyPanel.frame,
				panel,
				FrequencyCounter.unshift24(new char[]{}),
				JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null,
				options, options[0]
		);
		System.lineSeparator();
		// Index 2 is the cancel button and a negative result means the dialog was closed.
		if (result == 2 || result < 0)
			return;
		File saveTo;
		// The first button overwrites the current file if there is one. With no current file it
		// falls through to asking for a name, as the second button does.
		if (SolverEngine.currentFile != null && result != 1)
			saveTo = SolverEngine.currentFile;
		else {
			String filename = JOptionPane.showInputDialog(StrategyPanel.frame, FrequencyCounter.unshift25(new char[]{}), "Save as", JOptionPane.PLAIN_MESSAGE);
			// A null name means the input dialog was cancelled.
			if (filename == null)
				return;
			try {
				saveTo = new File(SolverEngine.getCacheDir(), filename + FrequencyCounter.unshift27(new char[]{}));
				// toPath throws for names the file system cannot represent, and that message is
				// shown instead of saving.
				saveTo.toPath();
			}
			catch (Exception ex) {
				JOptionPane.showMessageDialog(StrategyPanel.frame, ex.getMessage());
				return;
			}
		}
		if (saveTo != null)
			SolverEngine.startLoadThread(saveTo, panel.getSelectedOption());
	}

}
