package app.ui;

import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * A runnable that fills a table with the values of the current node.
 * Constructing a new instance marks the previous one as superseded; a
 * superseded task stops before publishing its results.
 */
final class TableRefreshTask implements Runnable
{
	/**
	 * The displayed table to set the view model on once the values are computed
	 */
	private JTable table;
	/**
	 * True when this task instance is superseded by a new instance.
	 */
	boolean superseded = false;
	/**
	 * The most recently constructed instance.
	 */
	private static TableRefreshTask current;
	/**
	 * The state seen by the previous run, to detect changes.
	 */
	private static GameState lastState;

	/**
	 * Constructs an instance matching a JTable instance on the application UI.
	 *
	 * @param table The table that will be set into by this task
	 */
	public TableRefreshTask(JTable table)
	{
		this.table = table;
		if (current != null)
			current.superseded = true;
		current = this;
	}

	@Override
	public final void run()
	{
		if (SolverEngine.rootNode == null)
			return;
		// Get the current state and remember it for the next run.
		GameState state = MainTabs.currentState();
		if (lastState != null)
			// Clear the table if the state differs from the last one.
			if (!lastState.sameHistory(state))
				SwingUtilities.invokeLater(() -> {
					table.setModel(new DataTableModel()); });
		lastState = state;
		// Only continue if enough cards are selected for the phase.
		if (!((state.phase == 1 && MainTabs.selectedCards.size() < 3) ||
				(state.phase == 2 && MainTabs.selectedCards.size() < 4) ||
				(state.phase == 3 && MainTabs.selectedCards.size() < 5)))
		{
			// Invoke the engine to get the table values for this node.
			KeyValueTable result = SolverEngine.solveNode(this, state, MainTabs.selectedCards);
			// If this task is no longer needed, stop immediately.
			if (superseded)
				return;
			// Parse results for display in GUI and construct view model.
			int[] indices = SolverEngine.getChildIndices(state);
			final ArrayList<String> columnNames = new ArrayList<>();

			if (result != null)
			{
				int i = 0; // counter
				for (int index : indices)
				{
					double[] bounties = NativeStore.getSecondValues(SolverEngine.getNodeId(state));
					// Include the bounty when one is present
					if (bounties != null && bounties[i] != 0)
					{
						columnNames.add(new StringBuilder().
								append(FrequencyCounter.unshift8(new char[] {}))
								.append(Bid.describe(state, index))
								.append(" (").append(result.keys[i]).append(") ")
								.append("Bounty: ").append(bounties[i])
								.toString());
					}
					else
					{
						columnNames.add(new StringBuilder().
								append(FrequencyCounter.unshift9(new char[] {}))
								.append(Bid.describe(state, index)).append(" (")
								.append(result.keys[i]).append(")")
								.toString());
					}
					++i;
				}
			}
			else
			{
				return;
			}
			// Give empty columns a placeholder entry
			for (int i = 0; i < result.contents.length; ++i)
				if (result.contents[i].length == 0)
					result.contents[i] = new String[] { FrequencyCounter.unshift10(new char[] {}) };
			// Create the data model and populate it with the results.
			DataTableModel model = new DataTableModel();
			for (int index : RangeTable.sortByRank(SolverEngine.getChildIndices(state)))
			{
				index = RangeTable.positionOf(state, index);
				model.addColumn(columnNames.get(index), result.contents[index]);
			}
			// Invoke swing things later
			SwingUtilities.invokeLater(() -> {
                table.setModel(model);
            });
		}
	}
}
