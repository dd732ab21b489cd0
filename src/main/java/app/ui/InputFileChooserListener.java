/*
 * Lets the user pick an input file in a file chooser and writes the chosen path into
 * SolverConfigPanel's static input field. After a valid pick it reads the file again to decide
 * whether the boards field is enabled and how many stacks each solution needs.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

import app.io.AppDirectory;

final class InputFileChooserListener implements ActionListener {
	private SolverConfigPanel owner;
	
	InputFileChooserListener(SolverConfigPanel owner) {
		this.owner=owner;
	}
	
	public final void actionPerformed(ActionEvent e) {
		JFileChooser chooser = new JFileChooser();
		chooser.setCurrentDirectory(new AppDirectory(FrequencyCounter.unshift17(new char[]{})));
		chooser.setDialogTitle(FrequencyCounter.unshift18(new char[]{}));
		chooser.setAcceptAllFileFilterUsed(false);
		int result = chooser.showOpenDialog(StrategyPanel.frame);
		if (result == JFileChooser.APPROVE_OPTION) {
			File selectedFile = chooser.getSelectedFile();
			// A cancelled dialog or a file that does not exist leaves every field unchanged.
			if (selectedFile != null && selectedFile.exists()) {
				SolverConfigPanel.inputField.setText(selectedFile.toPath().toString());

				// getPhase returns -1 when the file cannot be read, so an unreadable file disables
				// the boards field.
				SolverConfigPanel.boardsField.setEnabled(SolverConfigPanel.getPhase(SolverConfigPanel.getInputFile())>0);
				SolverConfigPanel.stacksPerSolution=SolverConfigPanel.getPlayerCount(SolverConfigPanel.getInputFile());
			}
		}
	}
}
