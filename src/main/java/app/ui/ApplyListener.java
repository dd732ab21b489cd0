package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * the listener implementation for the preview button
 * 
 *
 */
final class ApplyListener implements ActionListener {
	
	private StrategyPanel owner;
	ApplyListener(StrategyPanel owner) {
		this.owner = owner;
	}

	/**
	 * displays the selected {@link Labels} instance anew.
	 */
	public final void actionPerformed(ActionEvent e) {
		StateTree.applyEdits(StrategyPanel.rootNode, owner.selectedFilters);
	}
	
}
