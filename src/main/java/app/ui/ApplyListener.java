package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * the listener implementation for the preview button
 * 
 *
 */
final class ApplyListener implements ActionListener {
	
	private Benchmark owner;
	ApplyListener(Benchmark owner) {
		this.owner = owner;
	}

	/**
	 * displays the selected {@link ConfigNode} instance anew.
	 */
	public final void actionPerformed(ActionEvent e) {
		StrategyTree.showPreview(Benchmark.rootNode, owner.selectedFilters);
	}
	
}
