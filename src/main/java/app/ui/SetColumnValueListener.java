package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SetColumnValueListener implements ActionListener {
	private RangeTable table;
	SetColumnValueListener(RangeTable panel){
		this.table=panel;
	}
	public final void actionPerformed(ActionEvent e) {
		GameState doState=MainTabs.currentState();
		int option=RangeTable.positionOf(doState, RangeTable.handAt(doState, table.columnAtPoint(table.popupPoint)));
		double freq=RangeTable.askForceFrequency(doState, option);
		if(freq>0) {
			Tuner.schedule(doState, option, freq);
		}
	}

}
