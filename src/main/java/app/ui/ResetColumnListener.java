/*
 * Menu action that schedules a tuning reset for the column under the last popup click, passing -1
 * as the frequency.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ResetColumnListener implements ActionListener {
	private RangeTable table;
	ResetColumnListener(RangeTable table){
		this.table=table;
	}
	public final void actionPerformed(ActionEvent e) {
		GameState state=MainTabs.currentState();
		int position=RangeTable.positionOf(state, RangeTable.handAt(state, table.columnAtPoint(table.popupPoint)));
		Tuner.schedule(state, position, -1);
	}
}
