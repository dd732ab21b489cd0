package app.ui;

import javax.swing.table.DefaultTableModel;

final class ResultTableModel2 extends DefaultTableModel {
    ResultTableModel2(final Object[] columnNames, final int rowCount) {
        super(columnNames, 0);
    }

    @Override
    public final Class getColumnClass(final int column) {
        final ResultTableModel2 resultTableModel2;
        if ((resultTableModel2 = this).getRowCount() == 0) {
            return Object.class;
        }
        Class columnClass;
        if (column >= 0 && column < resultTableModel2.getColumnCount()) {
            columnClass = resultTableModel2.getValueAt(0, column).getClass();
        }
        else {
            columnClass = Object.class;
        }
        return columnClass;
    }
}
