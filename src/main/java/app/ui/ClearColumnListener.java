/*
 * Menu action that clears the solver's stored value for the strategy column under the last popup
 * click in the current game state.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClearColumnListener implements ActionListener {
	private RangeTable table;
	ClearColumnListener(RangeTable panel){
		this.table=panel;
	}
	public final void actionPerformed(ActionEvent e) {
		GameState state=MainTabs.currentState();
		int position=RangeTable.positionOf(state, RangeTable.handAt(state, table.columnAtPoint(table.popupPoint)));
		SolverEngine.clearNodeValue(state, position);
	}

}
