/*
 * Menu action that asks the user for a bounty value for the clicked column's position and stores
 * it in the solver as that node's value.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RestoreColumnListener implements ActionListener {
	private RangeTable table;
	RestoreColumnListener(RangeTable panel){
		this.table=panel;
	}
	public final void actionPerformed(ActionEvent e) {
		GameState state=MainTabs.currentState();
		int position=RangeTable.positionOf(state, RangeTable.handAt(state, table.columnAtPoint(table.popupPoint)));
		double bountyPut=RangeTable.askBounty(state, position);
		SolverEngine.setNodeValue(state, position, bountyPut);
	}
}
