/*
 * Writes the values edited in a tuning panel's grid back to the solver's strategy store when apply
 * is clicked, then closes the shared tuning frame.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An action to perform on clicking apply
 */
final class ApplyAction implements ActionListener {
	/**
	 * The slots array is shared with the panel that built this action: entries from index 2 on
	 * already hold the board cards, and only the first two are rewritten here.
	 */
	private TuningPanel panel;
	private final Card[] slots;
	private final GameState source;
	private final int baseId, actionType;

	ApplyAction(TuningPanel panel, Card[] slots, GameState data, int base,
				int actionType) {
		this.panel = panel;
		this.slots = slots;
		source = data;
		baseId = base;
		this.actionType = actionType;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {

		// Each grid index maps to a two-card hand, and indices whose hand gets a negative bucket
		// id are skipped and left unchanged.
		double values[] = (panel.dataPanel.grid.getRange()).weights;
		for (int i = 0; i < values.length; i++) {
			double value = values[i];
			Card hands[] = HandRange.cardsAt(i);
			slots[0] = hands[0];
			slots[1] = hands[1];
			int id = SolverEngine.lookupBucket(source.turn, slots, source.phase);
			if (id >= 0) {

				// Only values in [0, 1] are stored as given; any other value, such as 1.5 or -0.2,
				// is stored as -1.0.
				if (value <= 1 && value >= 0)
					SolverEngine.setActionValue(baseId, id, actionType, value);
				else {
					SolverEngine.setActionValue(baseId, id, actionType, -1.0);
				}
			}
		}
		TuningPanel.frame.setVisible(false);
		TuningPanel.frame.dispose();
	}
}
