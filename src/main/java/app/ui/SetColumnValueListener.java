/*
 * Menu action that asks for a forced frequency for the clicked column's position and schedules it
 * with the tuner.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SetColumnValueListener implements ActionListener {
	private RangeTable table;
	SetColumnValueListener(RangeTable panel){
		this.table=panel;
	}
	public final void actionPerformed(ActionEvent e) {
		GameState state=MainTabs.currentState();
		int position=RangeTable.positionOf(state, RangeTable.handAt(state, table.columnAtPoint(table.popupPoint)));
		double freq=RangeTable.askForceFrequency(state, position);
		// An answer of zero or less schedules nothing.
		if(freq>0) {
			Tuner.schedule(state, position, freq);
		}
	}

}
