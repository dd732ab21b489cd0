package app.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Mouse click behaviour on the range table.  A click on a node column either
 * opens a window with a {@link RangeEditor} (plus, for later phases, the list
 * of hands for the selected cards), or directly offers the options dialog for
 * the {@link HandRange} computed for that node.
 */
final class TableMouseHandler extends MouseAdapter
{
	private RangeTable table;

	public TableMouseHandler(RangeTable table)
	{
		super();
		this.table = table;
	}

	/**
	 * The panel of hands with frequencies for the selected cards.
	 *
	 * @param result The hand range to represent as a row set
	 * @param grid The range grid to select hands in when a row is selected
	 * @return A panel to display the rows in.
	 */
	private static JPanel buildRowsPanel(final HandRange result, final RangeGrid grid) {
		Card[] cards = MainTabs.getSelectedCards();
		result.presets.clear();
		final DefaultTableModel model = new ResultTableModel(result);
		JTable table = new JTable(model);
		table.setRowHeight((int)(18 * Launcher.scale));
		model.addColumn(FrequencyCounter.unshift47(new char[] {}));
		model.addColumn(FrequencyCounter.unshift48(new char[] {}));
		table.setRowSelectionAllowed(true);
		table.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// Get a list of hands for the selected cards.
		ArrayList<NamedValue> hands;
		if (cards.length == 3) {
			hands = result.handsForThree(cards, PokerHand.distinctRankCount(cards), PokerHand.maxSuitCount(cards));
		}
		else if (cards.length == 4) {
			hands = result.handsForFour(cards, PokerHand.distinctRankCount(cards), PokerHand.distinctSuitCount(cards));
		} else {
			hands = result.handsForOther(cards, PokerHand.distinctRankCount(cards), PokerHand.maxSuitCount(cards));
		}
		// Populate the table with the hands.
		for (NamedValue hand : hands)
			model.addRow(new Object[] { hand.name, SolverEngine.formatPercent(hand.value) });
		// Add a listener for hand selection changes.
		final ArrayList<String> selectors = new ArrayList<>();
		table.getSelectionModel().addListSelectionListener(new RowSelectionListener(table, grid, selectors));
		JPanel pane = new JPanel();
		pane.add(table);
		return pane;
	}

	private static void showOptionsDialog(JFrame owner, boolean main, final HandRange first, final HandRange second) {
		// Initialise the panel that shows on the result dialog.
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		if (main)
			// Optional header label.
			panel.add(MainTabs.wrapInPanel(new JLabel(FrequencyCounter.unshift46(new char[] {}))));
		// Selector between the two ranges
		final HandRange newRange = SolverEngine.copyRange(first);
		if (second != null) {
			JPanel rangeChoicePanel = new JPanel();
			final JRadioButton radioA = new JRadioButton(FrequencyCounter.unshift47(new char[] {}));
			final JRadioButton radioB = new JRadioButton(FrequencyCounter.unshift48(new char[] {}));
			ButtonGroup group = new ButtonGroup();
			group.add(radioA);
			group.add(radioB);
			rangeChoicePanel.add(radioA);
			rangeChoicePanel.add(radioB);
			radioA.setSelected(true);
			radioA.addActionListener(e -> newRange.copyFrom(first));
			radioB.addActionListener(e -> newRange.copyFrom(second));
			panel.add(rangeChoicePanel);
		}
		// Output options
		final JPanel toolPanel = new JPanel();
		panel.add(toolPanel);
		toolPanel.setBorder(BorderFactory.createTitledBorder(FrequencyCounter.unshift1(new char[] {})));
		final JRadioButton radioZero      = new JRadioButton(FrequencyCounter.unshift50(new char[] {}));
		final JRadioButton radioOne       = new JRadioButton(FrequencyCounter.unshift1(new char[] {}));
		final JRadioButton radioAlternate = new JRadioButton(FrequencyCounter.unshift2(new char[] {}));
		final JRadioButton radioCustom    = new JRadioButton(FrequencyCounter.unshift3(new char[] {}));
		final JTextField logPath = new JTextField(Settings.logPath);
		logPath.setColumns(3);
		final JTextField scriptName = new JTextField(Settings.name);
		scriptName.setColumns(2);
		// Tool tips
		String toolTip = FrequencyCounter.unshift4(new char[] {});
		radioCustom.setToolTipText(toolTip);
		logPath.setToolTipText(toolTip);
		scriptName.setToolTipText(FrequencyCounter.unshift5(new char[] {}));
		radioCustom.addItemListener(e -> {
            logPath.setEnabled(radioCustom.isSelected());
            scriptName.setEnabled(radioCustom.isSelected());
        });
		// Custom tools layout
		JPanel customPanel = new JPanel();
		customPanel.add(logPath);
		customPanel.add(scriptName);
		ButtonGroup group = new ButtonGroup();
		group.add(radioZero);
		group.add(radioOne);
		group.add(radioAlternate);
		group.add(radioCustom);
		JPanel toolsGroup = new JPanel();
		toolsGroup.add(radioZero);
		toolsGroup.add(radioOne);
		// The alternate option is shown only if the range has an alternate
		if (newRange.payoffs != null)
			toolsGroup.add(radioAlternate);
		toolsGroup.add(radioCustom);
		toolPanel.add(toolsGroup);
		toolPanel.add(customPanel);
		radioCustom.setSelected(false);
		if (Settings.depth == 0)
			radioZero.setSelected(true);
		else if (Settings.depth == 1)
			radioOne.setSelected(true);
		else if (Settings.depth == 2)
			radioAlternate.setSelected(true);
		else
			radioCustom.setSelected(true);
		final JCheckBox check = new JCheckBox(FrequencyCounter.unshift6(new char[] {}));
		check.setSelected(Settings.flag);
		panel.add(MainTabs.wrapInPanel(check));
		logPath.setEnabled(radioCustom.isSelected());
		scriptName.setEnabled(radioCustom.isSelected());
		// Apply changes button
		final JButton okButton = new JButton(FrequencyCounter.unshift7(new char[] {}));
		okButton.addActionListener(e -> {
			if (radioZero.isSelected())
				Settings.depth = 0;
			else if (radioOne.isSelected())
				Settings.depth = 1;
			else if (radioAlternate.isSelected())
				Settings.depth = 2;
			else {
				Settings.depth = -1;
				Settings.logPath = logPath.getText();
				Settings.name = scriptName.getText();
				newRange.writeToFile(null, logPath.getText(), scriptName.getText(), check.isSelected());
				return;
			}
			newRange.copyToClipboard(null, check.isSelected());
		});
		toolPanel.add(okButton);
		// Show the dialog; a non-empty input applies the chosen option.
		String result;
		if ((result = JOptionPane.showInputDialog(owner, panel, FrequencyCounter.unshift8(new char[] {}), JOptionPane.PLAIN_MESSAGE)) != null) {
			if (result.length() > 0) {
				Settings.depth = radioZero.isSelected() ? 0 : 1;
				if (radioZero.isSelected())
					Settings.depth = 0;
				else if (radioOne.isSelected())
					Settings.depth = 1;
				else if (radioAlternate.isSelected())
					Settings.depth = 2;
				else {
					Settings.depth = -1;
					Settings.logPath = logPath.getText();
					Settings.name = scriptName.getText();
					newRange.writeToFile(result, logPath.getText(), scriptName.getText(), check.isSelected());
					return;
				}
				newRange.copyToClipboard(result, check.isSelected());
			}
		}
	}

	/**
	 * Called each time the user clicks a cell on the table.
	 *
	 */
	@Override
	public final void mouseClicked(MouseEvent e)
	{
		GameState state = MainTabs.currentState();
		int column = table.columnAtPoint(e.getPoint());
		int nodeIndex = RangeTable.handAt(state, column);
		if (nodeIndex < 0)	// Invalid click point
			return;
		if (StrategyPanel.isSpecialCurrent())
		{
			HandRange[] ranges = SolverEngine.buildRangesForNode(MainTabs.currentState(), MainTabs.selectedCards, nodeIndex);
			// Set cards for the ranges.
			ranges[0].blockedCards = MainTabs.getSelectedCards();
			ranges[1].blockedCards = MainTabs.getSelectedCards();
			final RangeEditor editor = new RangeEditor(ranges);
			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
			panel.add(editor);
			if (state.phase > 0) {
				panel.add(buildRowsPanel(editor.grid.getRange(), editor.grid));
			}
			final JFrame frame = new JFrame(FrequencyCounter.unshift9(new char[] {}));
			JButton okButton = new JButton(FrequencyCounter.unshift10(new char[] {}));
			okButton.addActionListener(e1 -> {
                HandRange newRange = editor.grid.getRange();
                GameState child = SolverEngine.getChild(state, nodeIndex);
                final HandRange newValues = SolverEngine.computeNodeRange(child.lastPlayer, child, MainTabs.getSelectedCards(), RangeTable.settings, true);
                newRange.payoffs = newValues.payoffs;
                showOptionsDialog(frame, false, newRange, null);
            });
			JPanel okPanel = new JPanel();
			okPanel.add(okButton);
			editor.add(okButton);
			// Invoke swing things later
			SwingUtilities.invokeLater(() -> {
                frame.setIconImages(ImageAssets.images);
                frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                frame.add(panel);
                frame.pack();
                frame.setLocationRelativeTo(StrategyPanel.frame);
                frame.setVisible(true);
            });
		}
		else
		{
			// Compute both ranges from the child node.
			GameState child = SolverEngine.getChild(state, nodeIndex);
			final HandRange range = SolverEngine.computeNodeRange(child.lastPlayer, child, MainTabs.getSelectedCards(), RangeTable.settings, true);
			final HandRange values = SolverEngine.computeNodeValues(child.lastPlayer, child, MainTabs.getSelectedCards(), RangeTable.settings);
			// Show the options dialog.
			showOptionsDialog(StrategyPanel.frame, RangeTable.settings != null, range, values);
		}
	}
}
