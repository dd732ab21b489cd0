/*
 * Keeps SolverEngine.threadCount in step with the thread count text field as the user edits it.
 * All three document callbacks re-read the whole field text, so any kind of edit gives the same
 * result.
 */
package app.ui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Copies the thread count field's value whenever it holds an integer. */
final class FieldValueListener implements DocumentListener {

	/** Scope for inner classes. */
	private MainTabs owner;

	FieldValueListener(final MainTabs owner) {
		this.owner = owner;
	}

	@Override
	public final void changedUpdate(final DocumentEvent e) {
		// Text that is not an integer, such as an empty field halfway through an edit, leaves the
		// last valid thread count in place.
		if (FrequencyCounter.isInteger(MainTabs.threadsField.getText()))
			SolverEngine.threadCount = Integer.parseInt(MainTabs.threadsField.getText());
	}

	@Override
	public final void removeUpdate(final DocumentEvent e) {
		if (FrequencyCounter.isInteger(MainTabs.threadsField.getText()))
			SolverEngine.threadCount = Integer.parseInt(MainTabs.threadsField.getText());
	}

	@Override
	public final void insertUpdate(final DocumentEvent e) {
		if (FrequencyCounter.isInteger(MainTabs.threadsField.getText()))
			SolverEngine.threadCount = Integer.parseInt(MainTabs.threadsField.getText());
	}

}
