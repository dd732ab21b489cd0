/*
 * Reports each column's class as that of its first-row value, so Swing chooses renderers by type,
 * and Object when there are no rows or the column is out of range.
 */
package app.ui;

import javax.swing.table.DefaultTableModel;

final class ColumnClassTableModel extends DefaultTableModel {
    ColumnClassTableModel(final Object[] columnNames, final int rowCount) {
        // The model always starts with no rows.
        super(columnNames, 0);
    }

    @Override
    public final Class getColumnClass(final int column) {
        if (getRowCount() == 0) {
            return Object.class;
        }
        Class columnClass;
        if (column >= 0 && column < getColumnCount()) {
            columnClass = getValueAt(0, column).getClass();
        }
        else {
            columnClass = Object.class;
        }
        return columnClass;
    }
}
