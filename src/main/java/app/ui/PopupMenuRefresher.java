/*
 * Rebuilds the popup menu's items each time it is about to show, so they reflect the current root
 * node and the current contents of the recent directory.
 */
package app.ui;

import java.io.File;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

final class PopupMenuRefresher implements PopupMenuListener {
	private StateTree owner;
	private final JMenu menu;
	private final JMenuItem selectionItem;
	private final JMenuItem fullItem;
	private final JMenuItem enabledItem;
	private final JMenuItem newFilterItem;
	private final File recentDir;
	private final JMenu recentMenu;

	PopupMenuRefresher(StateTree tree, JMenu menu, JMenuItem selectionItem, JMenuItem fullItem, JMenuItem enabledItem,
			JMenuItem newFilterItem, File recentDir, JMenu recentMenu) {
		this.owner = tree;
		this.menu = menu;
		this.selectionItem = selectionItem;
		this.fullItem = fullItem;
		this.enabledItem = enabledItem;
		this.newFilterItem = newFilterItem;
		this.recentDir = recentDir;
		this.recentMenu = recentMenu;
	}

	@Override
	public final void popupMenuWillBecomeVisible(PopupMenuEvent event) {
		// Clearing first keeps repeated openings from adding duplicate items.
		this.menu.removeAll();
		// The selection item is offered only when a root node exists and its state is in phase 0.
		if (StrategyPanel.rootNode != null && StrategyPanel.rootNode.state.phase == 0) {
			this.menu.add(this.selectionItem);
		}

		this.menu.add(this.fullItem);
		this.menu.add(this.enabledItem);
		this.menu.addSeparator();
		this.menu.add(this.newFilterItem);
		// The recent submenu is refilled from the directory through buildFileMenu. It is added
		// only when the directory exists and the refill produced at least one item.
		if (this.recentDir.exists()) {
			this.recentMenu.removeAll();
			this.owner.buildFileMenu(this.recentMenu, this.recentDir);
			if (this.recentMenu.getItemCount() > 0) {
				this.menu.add(this.recentMenu);
			}
		}

		this.menu.repaint();
	}

	@Override
	public final void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
	}

	@Override
	public final void popupMenuCanceled(PopupMenuEvent event) {
	}
}
