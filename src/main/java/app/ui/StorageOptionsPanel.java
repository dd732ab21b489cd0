/*
 * Offers a choice between two storage modes as radio buttons, with a status line below them.
 * getSelectedOption turns the choice into a code, 2 for the second button and -1 for the first,
 * and SolverConfig passes that code to the load thread. Clicking either button runs the status
 * check again.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

final class StorageOptionsPanel extends JPanel {
	private static final long serialVersionUID = 2105113350364507031L;
	private JLabel status_label=new JLabel(FrequencyCounter.unshift36(new char[]{}));
	private JRadioButton diskOnly, dontMatterButton;
	private JCheckBox checkPruned;
	/**
	 * Static, so it sets the starting choice for every panel built after it changes.
	 */
	public static boolean useSecondByDefault=true;
	public StorageOptionsPanel() {
		setLayout(new BorderLayout());
		
		JPanel upper=new JPanel();
		ButtonGroup btnGroup = new ButtonGroup();
		
		diskOnly=new JRadioButton(FrequencyCounter.unshift37(new char[]{}));
		dontMatterButton=new JRadioButton(FrequencyCounter.unshift38(new char[]{}));

		diskOnly.addActionListener((ActionEvent e)->{
			updateStatus();
		});
		dontMatterButton.addActionListener((ActionEvent e) -> {
			updateStatus();
		});
		dontMatterButton.setToolTipText(FrequencyCounter.unshift39(new char[]{}));
		// One button is selected from the start, and the button group deselects the other whenever
		// one is clicked.
		if(useSecondByDefault)dontMatterButton.setSelected(true); else diskOnly.setSelected(true);
		
		btnGroup.add(diskOnly);
		btnGroup.add(dontMatterButton);
		
		checkPruned=new JCheckBox(FrequencyCounter.unshift42(new char[]{}));
		upper.add(diskOnly);
		upper.add(dontMatterButton);
		updateStatus();
		add(upper, BorderLayout.CENTER);
		add(status_label, BorderLayout.SOUTH);
	}
	private void updateStatus() {
		// The warning appears only for the first mode when the solver's memory size is larger than
		// the usable space in the cache directory; for example, 8 GB needed with 5 GB free shows
		// it.
		if (getSelectedOption()<0&&SolverEngine.memoryBytes > SolverEngine.getCacheDir().getUsableSpace()) {
			this.status_label.setText(FrequencyCounter.unshift44(new char[]{})+MemoryPanel.formatBytes(SolverEngine.memoryBytes));
		}
		else {
			this.status_label.setText(FrequencyCounter.unshift46(new char[]{}));
		}
		status_label.revalidate();
	}
	public final int getSelectedOption() {
		if(dontMatterButton.isSelected()) return 2;
		return -1;
	}
}
