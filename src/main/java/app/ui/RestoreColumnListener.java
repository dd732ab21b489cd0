package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RestoreColumnListener implements ActionListener {
	private RangeTable table;
	RestoreColumnListener(RangeTable panel){
		this.table=panel;
	}
	public final void actionPerformed(ActionEvent e) {
		GameState doState=MainTabs.currentState();
		int option=RangeTable.positionOf(doState, RangeTable.handAt(doState, table.columnAtPoint(table.popupPoint)));
		double bountyPut=RangeTable.askBounty(doState, option);
		SolverEngine.setNodeValue(doState, option, bountyPut);
	}
}
