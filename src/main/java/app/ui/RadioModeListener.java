/*
 * Sets the shared static StrategyPanel.bettingMode to 2 when its radio button changes state while
 * selected; deselection leaves the mode as it is.
 */
package app.ui;

import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * listener implementation for the radio button selecting betting mode 2
 *
 */
final class RadioModeListener implements ChangeListener {
	
	private StrategyPanel owner;
	private final JRadioButton radio;
	
	RadioModeListener(StrategyPanel owner, JRadioButton radio) {
		this.owner = owner;
		this.radio = radio;
	}
	
	public final void stateChanged(ChangeEvent e) {
		// Button change events also fire on rollover and press, so the selection check keeps those
		// from changing anything.
		if (radio.isSelected()) StrategyPanel.bettingMode = 2; 
	}
	
}
