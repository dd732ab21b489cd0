/*
 * On a right-button popup trigger, selects the tree row nearest the pointer and then shows the
 * menu there. Press and release are both checked because platforms differ on which of them counts
 * as the popup trigger.
 */
package app.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

final class TreePopupMouseAdapter extends MouseAdapter {
	private StateTree owner;
	private final JPopupMenu menu;

	TreePopupMouseAdapter(StateTree tree, JPopupMenu menu) {
		this.owner = tree;
		this.menu = menu;
	}

	private void showPopup(MouseEvent event) {
		if (SwingUtilities.isRightMouseButton(event)) {
			// The closest row is used, so a click below the last row still selects the last row.
			int row = this.owner.getClosestRowForLocation(event.getX(), event.getY());
			this.owner.setSelectionRow(row);
			this.menu.show(event.getComponent(), event.getX(), event.getY());
		}
	}

	@Override
	public final void mousePressed(MouseEvent event) {
		if (event.isPopupTrigger()) {
			this.showPopup(event);
		}
	}

	@Override
	public final void mouseReleased(MouseEvent event) {
		if (event.isPopupTrigger()) {
			this.showPopup(event);
		}
	}
}
