/*
 * Opens the statistics window through the static StrategyPanel.showStatsWindow on every action
 * event.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener implementation that opens the statistics window.
 * 
 *
 */
final class RestartListener implements ActionListener {
	
	private StrategyPanel owner;
	
	RestartListener(StrategyPanel owner) {
		this.owner = owner;
	}
	
	public final void actionPerformed(ActionEvent e) {
		StrategyPanel.showStatsWindow();
	}
	
}
