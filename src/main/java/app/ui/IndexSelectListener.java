/*
 * Records which of several selectable items was chosen by writing its index into a shared
 * one-element array.
 */
package app.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class IndexSelectListener implements ItemListener {
	private final int[] values;
	private final int index;
	IndexSelectListener(int[] values, int index) {
		this.values=values;
		this.index=index;
	}
	public final void itemStateChanged(ItemEvent event) {
		// Deselection events are ignored, so the slot keeps the index of the last item selected.
		if(event.getStateChange()==ItemEvent.SELECTED) {
			values[0]=index;
		}
	}
}
