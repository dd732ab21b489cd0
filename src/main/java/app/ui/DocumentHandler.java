/*
 * Lets a document listener be written as the single handle method, because the insert, remove and
 * change callbacks all forward their event to it unchanged.
 */
package app.ui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Interface for handling any kind of document event
 *
 */
interface DocumentHandler extends DocumentListener {

	public void handle(DocumentEvent e);

	@Override
	public default void insertUpdate(final DocumentEvent e) {
		handle(e);
	}

	@Override
	public default void removeUpdate(final DocumentEvent e) {
		handle(e);
	}

	@Override
	public default void changedUpdate(final DocumentEvent e) {
		handle(e);
	}

}
