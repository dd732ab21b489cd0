/*
 * Handles mouse presses and releases on a range table. It stores the click point, remembers the
 * clicked cell's Result as the selected hand, and on the platform's popup trigger rebuilds and
 * shows the shared context menu. The column action listeners read the stored popupPoint later to
 * find their column, so it has to be set before any menu item fires.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

final class PopupMenuHandler extends MouseAdapter {
	private RangeTable table;
	private final JMenu menu;
	private final JMenuItem item;
	private final RangeTable panel;
	PopupMenuHandler(RangeTable table, JMenu menu, JMenuItem item, RangeTable panel){
		this.table=table;
		this.menu=menu;
		this.item=item;
		this.panel=panel;
	}

	private void handlePopup(MouseEvent e) {
		// Stored on the table so that menu actions, which run later, resolve the same column that
		// was clicked.
		table.popupPoint=e.getPoint();
		GameState state=MainTabs.currentState();
		int position=RangeTable.positionOf(state, RangeTable.handAt(state, table.columnAtPoint(table.popupPoint)));
		int rowIndex=table.rowAtPoint(e.getPoint());
		// Clicks outside any row, or on a column that maps to no position, do nothing.
		if(rowIndex<0||position<0) {
			return;
		}
		Object cell=table.getValueAt(rowIndex, table.columnAtPoint(table.popupPoint));
		if(cell instanceof Result) {
			Result result=(Result)cell;
			if(result!=null) {
				RangeTable.selectedHand=result;
			}
		}
		// Checked on both press and release because Swing platforms differ in which of the two
		// events is the popup trigger.
		if(e.isPopupTrigger()) {
			// The context menu is shared and rebuilt for each popup, so the previous items are
			// removed first.
			RangeTable.contextMenu.removeAll();
			int action=SolverEngine.getChildIndices(state)[position];
			menu.setText(FrequencyCounter.unshift11(new char[]{})+Bid.describeValue(action)+" frequency");
			RangeTable.contextMenu.add(menu);

			if(StrategyPanel.isSpecialCurrent()&&position>=0) {
				JMenuItem itemChart=new JMenuItem(FrequencyCounter.unshift12(new char[]{})+Bid.describeValue(action)+" from chart");
				itemChart.addActionListener(
						(ActionEvent event)->{
							// invokeLater defers opening the tuning panel until the menu event has
							// finished.
							SwingUtilities.invokeLater(
								()->{
									TuningPanel.show(state, position);
								}
							);
						}
				);
				RangeTable.contextMenu.add(itemChart);	
			}
			RangeTable.contextMenu.add(item);
			JMenuItem item1=new JMenuItem(FrequencyCounter.unshift13(new char[]{}));
			RangeTable.contextMenu.add(item1);
			RangeTable.contextMenu.show(panel, e.getX(), e.getY());
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		handlePopup(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		
		handlePopup(e);
	}
}
