package app.ui;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * Once the selection of a tree node has been altered, this class will
 * update the chart
 * 
 *
 */
final class TreeSelectionHandler implements TreeSelectionListener {
	
	
	public final void valueChanged(TreeSelectionEvent e) {
		
		Labels node;
		
		if ((node = (Labels)StrategyPanel.instance.treeView.getLastSelectedPathComponent()) == null) {
			return;
		}
		StrategyPanel.rootNode = node;
		StrategyPanel.instance.chart.setModel(node.state);
		StrategyPanel.instance.refreshChart();
		
	}
	
	

}
