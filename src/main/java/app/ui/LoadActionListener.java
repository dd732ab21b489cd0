/*
 * Shows a dialog for choosing a file from the solver cache directory, with a browser on the left
 * and gauge and table previews on the right. The chosen button and a count field decide what
 * follows. A directory goes to FrequencyCounter.showFrequencies. A file goes to
 * SolverEngine.startExportThread.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

/**
 * Load state button listener.
 */
final class LoadActionListener implements ActionListener {

	/** Scope for inner classes. */
	private MainTabs owner;

	LoadActionListener(final MainTabs owner) {
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(final ActionEvent evt) {
		var files = SolverEngine.getCacheDir().listFiles();
		// listFiles returns null when the cache directory is missing or cannot be read, and then
		// no dialog is shown.
		if (files == null)
			return;
		var panel = new JPanel(new BorderLayout());
		var gaugePanel = new GaugePanel();
		var statePreview = new JPanel(new BorderLayout());
		var stateTable = new JTable();
		stateTable.setTableHeader(null);
		stateTable.setShowVerticalLines(false);
		// Row height follows the font scale, for example 18 becomes 27 at scale 1.5.
		stateTable.setRowHeight((int)(18 * Launcher.scale));
		var scrollTable = new JScrollPane(stateTable);
		scrollTable.setPreferredSize(gaugePanel.getPreferredSize());
		statePreview.add(scrollTable);
		gaugePanel.setModel(new GameState(2, 1, 0));
		var browser = new FileBrowserPanel(SolverEngine.getCacheDir());
		var ok = new JButton(FrequencyCounter.unshift32(new char[]{}));
		ok.addActionListener(event -> {
			// Setting the enclosing option pane's value to the button closes the dialog, and
			// showOptionDialog returns that button's index in pathOptions.
			MainTabs.getOptionPane(event.getSource()).setValue(ok);
		});
		var detectHands = new JButton(FrequencyCounter.unshift33(new char[]{}));
		detectHands.addActionListener(event -> {
			MainTabs.getOptionPane(event.getSource()).setValue(detectHands);
		});
		var cancel = new JButton(FrequencyCounter.unshift34(new char[]{}));
		cancel.addActionListener(event -> {
			MainTabs.getOptionPane(event.getSource()).setValue(cancel);
		});
		browser.bindTable(gaugePanel, stateTable);
		var center = new JPanel(new BorderLayout());
		var previews = new JPanel(new BorderLayout());
		previews.add(gaugePanel, BorderLayout.NORTH);
		previews.add(statePreview, BorderLayout.SOUTH);
		var scroller = new JScrollPane(browser);
		scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		scroller.setPreferredSize(new Dimension((int)(250 * Launcher.scale), (int)(400 * Launcher.scale)));
		center.add(scroller, BorderLayout.CENTER);
		center.add(previews, BorderLayout.EAST);
		panel.add(center);
		var countPanel = new JPanel();
		countPanel.add(new JLabel(FrequencyCounter.unshift36(new char[]{})));
		countPanel.setToolTipText(FrequencyCounter.unshift37(new char[]{}));
		var countField = new JTextField(FrequencyCounter.unshift38(new char[]{}));
		countPanel.add(countField);
		countField.setPreferredSize(new Dimension(30, 20));
		panel.add(countPanel, BorderLayout.PAGE_END);
		Object[] pathOptions = new Object[]{ok, detectHands, cancel};
		// The result is 0 for the first button, 1 for the second and 2 for the third; closing the
		// window gives -1.
		var pathChoice = JOptionPane.showOptionDialog(
				StrategyPanel.frame,
				panel,
				FrequencyCounter.unshift40(new char[]{}),
				JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE,
				null,
				pathOptions,
				pathOptions[0]
		);
		var pathFile = browser.selectedFile();
		// The third button, a closed window or no selection in the browser does nothing.
		if ((pathChoice == 1 || pathChoice == 0) && pathFile != null) {
			// A count field that is not an integer falls back to 4, and the second button always
			// forces a count of 1.
			int startingCount = FrequencyCounter.isInteger(countField.getText()) ? Integer.parseInt(countField.getText()) : 4;
			if (pathChoice == 1)
				startingCount = 1;
			// A directory is handled before the count is used, so the count only matters for plain
			// files.
			if (pathFile.isDirectory()) {
				FrequencyCounter.showFrequencies(pathFile);
				return;
			}
			SolverEngine.startExportThread(pathFile, startingCount);
		}
	}

}
