package app.ui;

import javax.swing.JCheckBox;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * filter listener implementation for the position filter
 * 
 *
 */
final class OptionBoxListener implements ChangeListener {
	
	private final NodeFilter settings;
	private final JCheckBox checkBox;
	
	OptionBoxListener(NodeFilter settings, JCheckBox checkBox) {
		this.settings = settings;
		this.checkBox = checkBox;
	}
	
	/**
	 * adjust the filter settings with respect to the position option.
	 */
	public final void stateChanged(ChangeEvent e) {
		settings.position = checkBox.isSelected();
	}
	
}
