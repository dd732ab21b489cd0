package app.ui;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * listener implementation for a change of the street count field
 *
 */
final class DepthFieldListener implements DocumentListener {
	
	private final JTextField field;
	private final NodeFilter settings;
	
	DepthFieldListener(JTextField field, NodeFilter settings) {
		this.field = field;
		this.settings = settings;
	}
	
	public final void changedUpdate(DocumentEvent e) {
		updateValue();
	}
	
	/**
	 * updates the respective filter setting according to this field.
	 */
	public final void insertUpdate(DocumentEvent e) {
		updateValue();
	}
	
	public final void removeUpdate(DocumentEvent e) {
		updateValue();
	}
	
	private void updateValue() {
		if (FrequencyCounter.isInteger(field.getText())) settings.minStreetCount = Integer.parseInt(field.getText());
		else settings.minStreetCount = -1;
	}
	
}
