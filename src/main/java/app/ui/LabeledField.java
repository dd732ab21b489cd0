/*
 * A panel that pairs a label with a text field supplied by the caller. The width argument is
 * divided by 12 to get the field's column count, so the default of 50 gives 4 columns. Enabling
 * the panel or setting its text passes through to the field.
 */
package app.ui;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A label with a text field, for inputting a parameter value
 *
 */
final class LabeledField extends JPanel {

	private static final long serialVersionUID = 908782415613257003L;

	JTextField textField;

	public LabeledField(final String label, final JTextField field) {
		this(label, field, 50);
	}

	public LabeledField(final String label, final JTextField field, final int width) {
		final JLabel flb = new JLabel(label);

		field.setColumns(width / 12);
		add(flb);
		add(field);
		textField = field;
	}

	public LabeledField(final String label, final JTextField field, final String tt, final int width) {
		this(label, field, width);
		setToolTipText(tt);
	}

	public LabeledField(final String label, final JTextField field, final String tt) {
		this(label, field);
		setToolTipText(tt);
	}

	/**
	 * A Swing container's setEnabled does not reach its children, so the field is switched
	 * explicitly to keep it in step with the panel.
	 */
	@Override
	public final void setEnabled(final boolean value) {
		super.setEnabled(value);
		textField.setEnabled(value);
	}

	public final void setText(final String text) {
		textField.setText(text);
	}

}
