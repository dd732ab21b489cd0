/*
 * Lets the user choose an output directory, starting from the solver cache directory, and writes
 * the chosen path into SolverConfigPanel's static output field.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

final class OutputDirChooserListener implements ActionListener {
	private SolverConfigPanel owner;
	
	OutputDirChooserListener(SolverConfigPanel owner) {
		this.owner=owner;
	}
	
	public final void actionPerformed(ActionEvent e) {
		JFileChooser chooser = new JFileChooser();
		chooser.setCurrentDirectory(SolverEngine.getCacheDir());
		chooser.setDialogTitle(FrequencyCounter.unshift15(new char[]{}));
		chooser.setAcceptAllFileFilterUsed(false);
		// Only directories can be chosen, so the selection is always a folder path.
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int result = chooser.showOpenDialog(StrategyPanel.frame);
		if (result == JFileChooser.APPROVE_OPTION) {
			File selectedFile = chooser.getSelectedFile();
			// A cancelled dialog or a selection that does not exist leaves the output field as it
			// was.
			if (selectedFile != null && selectedFile.exists()) {
				SolverConfigPanel.outputField.setText(selectedFile.toPath().toString());
			}
		}
	}
}
