/*
 * Keeps the seed of a shared NodeFilter in step with a text field, re-reading the whole text on
 * every document event.
 */
package app.ui;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * listener implementation for the seed field
 * 
 *
 */
final class SeedFieldListener implements DocumentListener {
	
	private final JTextField field;
	private final NodeFilter settings;
	
	SeedFieldListener(JTextField field, NodeFilter settings) {
		this.field = field;
		this.settings = settings;
	}
	
	public final void changedUpdate(DocumentEvent e) {
		// All three callbacks share updateValue, so any kind of edit refreshes the seed.
		updateValue();
	}
	
	/**
	 * updates the settings according to this field.
	 */
	public final void insertUpdate(DocumentEvent e) {
		updateValue();
	}
	
	public final void removeUpdate(DocumentEvent e) {
		updateValue();
	}
	
	private void updateValue() {
		// Text that FrequencyCounter.isInteger rejects resets the seed to 123123 instead of
		// keeping the last valid value.
		if (FrequencyCounter.isInteger(field.getText())) settings.seed = Integer.parseInt(field.getText());
		else settings.seed = 123123;
	}
	
}
