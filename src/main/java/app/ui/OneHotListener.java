/*
 * Keeps a shared weight array one-hot: selecting an item sets its slot to 1 and every other slot
 * to 0.
 */
package app.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class OneHotListener implements ItemListener {
	private final double[] values;
	private final int index;
	OneHotListener(double[] values, int index) {
		this.values=values;
		this.index=index;
	}
	public final void itemStateChanged(ItemEvent event) {
		if(event.getStateChange()==ItemEvent.SELECTED) {
			// Clearing every slot first means only the newly selected index is left at 1.
			for(int i=0;i<values.length;i++) {
				values[i]=0;
			}
			values[index]=1;
		}
	}
}
