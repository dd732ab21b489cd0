/*
 * Holds Swing table contents one column at a time. Each addColumn call builds name and data arrays
 * one slot longer, copies the old references across and appends the new column. The row count
 * becomes the longest column added so far. A cell past the end of a shorter column is answered
 * with a filler value from FrequencyCounter instead of an index error.
 */
package app.ui;

import javax.swing.table.AbstractTableModel;

/**
 * Custom table model useful for poker applications
 */
public final class DataTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 500476905289564854L;

	/**
	 * One array per column, indexed [column][row]. Columns may differ in length, and the inner
	 * arrays are not padded to rowCount.
	 */
	private Object[][] columnData;
	private Object[] columnNames;
	private int rowCount;

	public DataTableModel() {
		columnData = new Object[0][];
		columnNames = new Object[0];
	}

	@Override
	public final int getRowCount() {
		return rowCount;
	}

	@Override
	public final int getColumnCount() {
		return columnData.length;
	}

	@Override
	public final String getColumnName(final int index) {
		return columnNames[index].toString();
	}

	@Override
	public final Object getValueAt(final int rowIndex, final int columnIndex) {
		// Rows past this column's own length return the filler value, so a short column still
		// answers every row up to rowCount.
		if (columnData[columnIndex] == null || rowIndex >= columnData[columnIndex].length)
			return FrequencyCounter.unshift1(new char[]{});

		return columnData[columnIndex][rowIndex];
	}

	public final void addColumn(final Object columnName, final Object[] columnDataIn) {
		final Object[] newColumnNames = new Object[columnNames.length + 1];
		for (int i = 0; i < columnNames.length; i++) {
			newColumnNames[i] = columnNames[i];
		}
		newColumnNames[columnNames.length] = columnName;

		final Object[][] newColumnData = new Object[columnData.length + 1][];
		for (int i = 0; i < columnData.length; i++) {
			newColumnData[i] = columnData[i];
		}
		newColumnData[columnData.length] = columnDataIn;
		// Example: adding a 3-value column and then a 5-value column gives rowCount 5, and a later
		// 2-value column leaves it at 5.
		rowCount = Math.max(columnDataIn.length, rowCount);

		columnData = newColumnData;
		columnNames = newColumnNames;
	}

}
