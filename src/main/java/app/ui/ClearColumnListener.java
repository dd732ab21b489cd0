package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClearColumnListener implements ActionListener {
	private RangeTable table;
	ClearColumnListener(RangeTable panel){
		this.table=panel;
	}
	public final void actionPerformed(ActionEvent e) {
		GameState doState=MainTabs.currentState();
		int option=RangeTable.positionOf(doState, RangeTable.handAt(doState, table.columnAtPoint(table.popupPoint)));
		SolverEngine.clearNodeValue(doState, option);
	}

}
