/*
 * Table model whose cells all refuse editing, so the range table is read-only for the user.
 */
package app.ui;

import javax.swing.table.DefaultTableModel;

final class NonEditableTableModel extends DefaultTableModel {
	private RangeTable table;
	NonEditableTableModel(RangeTable table) {
		super();
		this.table=table;
	}
	public final boolean isCellEditable(int row, int column) {
		return false;
	}
}
