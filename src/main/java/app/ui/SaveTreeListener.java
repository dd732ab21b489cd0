/*
 * Saves the panel's current tree view under a user-given name as a .tree file in an application
 * directory.
 */
package app.ui;

import app.io.AppDirectory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataOutputStream;
import java.io.FileOutputStream;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Listener implementation for the save tree button.
 * 
 *
 */
final class SaveTreeListener implements ActionListener {
	
	
	private StrategyPanel owner;
	
	SaveTreeListener(StrategyPanel owner) {
		this.owner = owner;
	}
	
	/**
	 * asks for a name and writes the current tree into a ".tree" file of that name.
	 */
	public final void actionPerformed(ActionEvent e) {
		String name;
		JPanel pane = new JPanel();
		JCheckBox cb = new JCheckBox(FrequencyCounter.unshift1(new char[]{}));
		// The check box appears only when the round index is above zero; otherwise it stays
		// unselected and saveCopy is false.
		if (StrategyPanel.getRoundIndex() > 0) pane.add(cb);
		// Cancel yields null and an empty name is rejected; either way nothing is written.
		if ((name = JOptionPane.showInputDialog(StrategyPanel.frame, pane, FrequencyCounter.unshift1(new char[]{}), JOptionPane.PLAIN_MESSAGE)) != null && name.length() > 0) {
			AppDirectory f = new AppDirectory(FrequencyCounter.unshift1(new char[]{}), name + ".tree");
			StateTree s = StrategyPanel.instance.treeView;
			boolean saveCopy = cb.isSelected();
			// Try-with-resources closes the stream even when writeTo throws.
			try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
				s.writeTo(out, saveCopy);
			}
			catch (Exception e2) {
				// Any failure, including opening the file, is printed and reported in a dialog
				// instead of reaching the event thread.
				e2.printStackTrace();
				JOptionPane.showMessageDialog(StrategyPanel.frame, StringTable.saveFailedMessage(new char[0]));
			}
		}
	}

}
