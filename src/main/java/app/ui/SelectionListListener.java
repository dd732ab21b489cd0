/*
 * Keeps a shared list of chosen bids in step with an item's state: a bid is added when its item is
 * selected and removed when it is deselected.
 */
package app.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

final class SelectionListListener implements ItemListener {
	private Bid item;
	private List selections;
	public SelectionListListener(Bid item, List selections) {
		this.selections=selections;
		this.item=item;
	}
	public final void itemStateChanged(ItemEvent event){
		// Locks on the list itself so that code synchronizing on the same list sees whole updates;
		// the contains check keeps duplicates out.
		synchronized(selections) {
			if(event.getStateChange()==ItemEvent.SELECTED) {
				if(!selections.contains(item)) selections.add(item);
			}
			else {
				selections.remove(item);
			}
		}
	}
}
