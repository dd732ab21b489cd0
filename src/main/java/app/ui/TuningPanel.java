/*
 * Opens a single window for editing one action's strategy values across all starting hands at a
 * given game state. The constructor loads each hand's stored value from the solver into a range
 * grid. It then hands the same card slots, the node id and the action to ApplyAction, which writes
 * the edited grid back. The frame lives in a static field, so opening a new editor closes the
 * previous one, and both buttons close it.
 */
package app.ui;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A UI panel that contains an editable view of strategy
 * values for a specific game state
 */
public final class TuningPanel extends JPanel {
	static JFrame frame;

	RangeEditor dataPanel;

	private TuningPanel(GameState data, int actionType) {

		// The slot count is two hand cards plus the board: phase 1 gives 5, phase 2 gives 6, phase
		// 3 gives 7, and any other phase gives 2.
		int cards = 2;
		if (data.phase == 1) {
			cards = 5;
		} else if (data.phase == 2) {
			cards = 6;
		} else if (data.phase == 3) {
			cards = 7;
		}
		Card[] slots = new Card[cards];
		Card[] selected = MainTabs.getSelectedCards();
		// The selected cards must hold at least cards - 2 entries, since they fill every slot
		// after the first two.
		for (int i = 2; i < cards; i++) slots[i] = selected[i - 2];
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		dataPanel = new RangeEditor(true);
		int rootId = SolverEngine.getNodeId(data);
		HandRange range = dataPanel.grid.getRange();
		double values[] = range.weights;
		for (int i = 0; i < values.length; i++) {
			Card hands[] = HandRange.cardsAt(i);
			slots[0] = hands[0];
			slots[1] = hands[1];
			int id = SolverEngine.lookupBucket(data.turn, slots, data.phase);
			if (id >= 0) {
				// Hands with a negative bucket id keep whatever weight the new grid held.
				values[i] = SolverEngine.getStrategyValue(rootId, id, actionType);
			}
		}
		dataPanel.grid.setRange(range);
		add(new JLabel(FrequencyCounter.unshift1(new char[]{})));
		add(dataPanel);
		JButton applyButton = new JButton(FrequencyCounter.unshift2(new char[]{})),
				cancelButton = new JButton(FrequencyCounter.unshift3(new char[]{}));
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(applyButton);
		buttonPanel.add(cancelButton);
		// The slots array is passed on, not copied, so the board cards filled above are reused
		// when the edits are applied.
		applyButton.addActionListener(new ApplyAction(this, slots, data, rootId, actionType));
		cancelButton.addActionListener(e -> {
			frame.setVisible(false);
			frame.dispose();
		});
		add(buttonPanel);
	}

	/**
	 * Show a frame for inspecting and editing strategy values at the provided state
	 *
	 * @param data       - the desired state
	 * @param actionType - the desired action
	 */
	public static void show(GameState data, int actionType) {

		int x = 200, y = 200;
		// A visible previous frame gives its screen position to the new one; otherwise the frame
		// opens at (200, 200).
		if (frame != null && frame.isVisible()) {
			x = frame.getLocationOnScreen().x;
			y = frame.getLocationOnScreen().y;
			frame.setVisible(false);
			frame.dispose();
		}
		frame = new JFrame(FrequencyCounter.unshift4(new char[]{}));
		frame.setIconImages(ImageAssets.images);
		TuningPanel content;
		(content = new TuningPanel(data, actionType)).setOpaque(true);
		frame.setContentPane(content);
		frame.setLocation(x, y);
		frame.pack();
		frame.setVisible(true);
	}
}
