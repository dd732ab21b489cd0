package app.ui;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Custom renderer for JTable cells, used to render contents representing Poker hands
 * which require custom graphics to be legible
 *
 */
final class ValueCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 4119900488928453158L;

	private static final JLabel placeholder = new JLabel(FrequencyCounter.unshift22(new char[]{}));

	// return a panel for a card array or hand, or a label for a string, or a component if found in the data
	// any other type gives null
	@Override
	public final Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean focus, final int rowIndex, final int columnIndex) {
		if (value instanceof Component)
			return (Component) value;
		if (value instanceof Card[])
			return new ColorBarPanel((Card[]) value);
		if (value instanceof Hand)
			return new ColorBarPanel(((Hand) value).cards);
		if (value instanceof String) {
			placeholder.setText((String) value);
			return placeholder;
		}
		return null;
	}

}
