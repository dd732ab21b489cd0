package app.ui;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/** Table that uses one renderer for every cell. */
final class RendererTable extends JTable {

	/** Scope for inner classes. */
	private MainTabs owner;

	private final ValueCellRenderer renderer;

	RendererTable(
			final MainTabs owner, final Object[][] data,
			final Object[] columns, final ValueCellRenderer renderer
	) {
		super(data, columns);
		this.owner = owner;
		this.renderer = renderer;
	}

	@Override
	public final TableCellRenderer getCellRenderer(final int row, final int column) {
		return renderer;
	}

}
