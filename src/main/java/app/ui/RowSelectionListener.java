package app.ui;

import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Listens to changes in the row selection on the hands table and passes the
 * selected hand rows to the range grid.
 */
final class RowSelectionListener implements ListSelectionListener
{
	/**
	 * The table to listen to row changes in
	 */
	private final JTable table;
	/**
	 * The range grid to set the selection on
	 */
	private final RangeGrid grid;
	/**
	 * Preallocated list to collect the selected hands in
	 */
	private final ArrayList<String> selected;

	RowSelectionListener(JTable table, RangeGrid grid, ArrayList<String> selected)
	{
		this.table = table;
		this.grid = grid;
		this.selected = selected;
	}

	@Override
	public final void valueChanged(ListSelectionEvent e)
	{
		// Ignore events that are happening as the user is dragging the mouse.
		// If nothing is selected, give the grid a preset instead.
		if (e.getValueIsAdjusting())
			return;
		if (table.getSelectedRow() == -1)
		{
			grid.selectPreset(FrequencyCounter.unshift44(new char[0]));
			return;
		}
		// otherwise add all selected items to the list
		selected.clear();
		for (int row : table.getSelectedRows())
			selected.add(table.getValueAt(row, 0).toString());
		// and pass them to the grid
		grid.selectHands(selected);
	}
}
