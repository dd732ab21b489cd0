package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ResetColumnListener implements ActionListener {
	private RangeTable table;
	ResetColumnListener(RangeTable table){
		this.table=table;
	}
	public final void actionPerformed(ActionEvent e) {
		GameState doState=MainTabs.currentState();
		int option=RangeTable.positionOf(doState, RangeTable.handAt(doState, table.columnAtPoint(table.popupPoint)));
		Tuner.schedule(doState, option, -1);
	}
}
