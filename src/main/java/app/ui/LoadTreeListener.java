/*
 * Lets the user pick a tree file from an application directory and load it into the strategy
 * panel. Files accepted by TreeFileFilter fill a list shown above a check box in an OK/Cancel
 * dialog; the chosen file goes to StateTree.loadTreeFile, and the result goes to
 * StrategyPanel.setTree along with the box's state.
 */
package app.ui;

import app.io.AppDirectory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * listener implementation for load tree button.
 *
 */
final class LoadTreeListener implements ActionListener {
	
	private StrategyPanel owner;
	
	LoadTreeListener(StrategyPanel owner) {
		this.owner = owner;
	}
	
	public final void actionPerformed(ActionEvent e) {
		File[] files;
		// A null listing skips the dialog entirely, so nothing is shown.
		if ((files = new AppDirectory(FrequencyCounter.unshift1(new char[]{})).listFiles(new TreeFileFilter())) != null) {
			JPanel pane = new JPanel(new BorderLayout());
			JList<FileListItem> chooser = new JList<>(FileListItem.toItems(files, FrequencyCounter.unshift1(new char[]{})));
			JCheckBox cb = new JCheckBox(FrequencyCounter.unshift1(new char[]{}));
			pane.add(chooser);
			pane.add(cb, BorderLayout.PAGE_END);
			int res = JOptionPane.showConfirmDialog(StrategyPanel.frame, pane, FrequencyCounter.unshift1(new char[]{}), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
			FileListItem selected = chooser.getSelectedValue();
			if (res == JOptionPane.OK_OPTION) {
				// Cancel, or OK with no list item chosen, changes nothing.
				if (selected != null) {
					boolean saveCopy = cb.isSelected();
					StrategyPanel.setTree(StateTree.loadTreeFile(selected.file), saveCopy);
				}
			}
		}
	}

}
