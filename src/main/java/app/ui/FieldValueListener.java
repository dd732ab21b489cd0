package app.ui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Copies the seed field's value whenever it holds an integer. */
final class FieldValueListener implements DocumentListener {

	/** Scope for inner classes. */
	private MainTabs owner;

	FieldValueListener(final MainTabs owner) {
		this.owner = owner;
	}

	@Override
	public final void changedUpdate(final DocumentEvent e) {
		if (FrequencyCounter.isInteger(MainTabs.seedField.getText()))
			SolverEngine.threadCount = Integer.parseInt(MainTabs.seedField.getText());
	}

	@Override
	public final void removeUpdate(final DocumentEvent e) {
		if (FrequencyCounter.isInteger(MainTabs.seedField.getText()))
			SolverEngine.threadCount = Integer.parseInt(MainTabs.seedField.getText());
	}

	@Override
	public final void insertUpdate(final DocumentEvent e) {
		if (FrequencyCounter.isInteger(MainTabs.seedField.getText()))
			SolverEngine.threadCount = Integer.parseInt(MainTabs.seedField.getText());
	}

}
