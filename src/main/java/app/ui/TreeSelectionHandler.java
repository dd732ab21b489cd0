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
		
		ConfigNode node;
		
		if ((node = (ConfigNode)Benchmark.instance.treeView.getLastSelectedPathComponent()) == null) {
			return;
		}
		Benchmark.rootNode = node;
		Benchmark.instance.chart.setFilters(node.filters);
		Benchmark.instance.refreshChart();
		
	}
	
	

}
