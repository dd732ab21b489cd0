/*
 * Copies a check box's selection into the allIn flag of a shared NodeFilter on each change event.
 */
package app.ui;

import javax.swing.JCheckBox;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The listener implementation for the filter 'all-in'
 *
 */
final class EnabledBoxListener implements ChangeListener {
	
	private final NodeFilter settings;
	private final JCheckBox checkBox;
	
	EnabledBoxListener(NodeFilter settings, JCheckBox checkBox) {
		this.settings = settings;
		this.checkBox = checkBox;
	}
	
	public final void stateChanged(ChangeEvent e) {
		// Copying the current state, not toggling, keeps repeated rollover or press events
		// harmless.
		settings.allIn = checkBox.isSelected();
	}
	
}
