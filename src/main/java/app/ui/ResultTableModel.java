package app.ui;

import javax.swing.table.DefaultTableModel;

/**
 * Read-only table model tied to a hand range.
 */
final class ResultTableModel extends DefaultTableModel {

    private HandRange owner;


    /**
     * Creates a non-editable table model for the given range.
     */
    ResultTableModel(HandRange range) {
        super();
        owner = range;
    }

    /**
     * Returns {@code false} for every cell; the table is read-only.
     */
    @Override
    public final boolean isCellEditable(int row, int column) {
        return false;
    }
}
