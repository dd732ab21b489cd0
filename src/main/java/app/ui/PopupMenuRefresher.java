package app.ui;

import java.io.File;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

final class PopupMenuRefresher implements PopupMenuListener {
	private StateTree owner;
	private final JMenu menu;
	private final JMenuItem headerItem;
	private final JMenuItem clearItem;
	private final JMenuItem saveItem;
	private final JMenuItem closeItem;
	private final File recentDir;
	private final JMenu recentMenu;

	PopupMenuRefresher(StateTree tree, JMenu menu, JMenuItem headerItem, JMenuItem clearItem, JMenuItem saveItem,
			JMenuItem closeItem, File recentDir, JMenu recentMenu) {
		this.owner = tree;
		this.menu = menu;
		this.headerItem = headerItem;
		this.clearItem = clearItem;
		this.saveItem = saveItem;
		this.closeItem = closeItem;
		this.recentDir = recentDir;
		this.recentMenu = recentMenu;
	}

	@Override
	public final void popupMenuWillBecomeVisible(PopupMenuEvent event) {
		this.menu.removeAll();
		if (StrategyPanel.rootNode != null && StrategyPanel.rootNode.state.phase == 0) {
			this.menu.add(this.headerItem);
		}

		this.menu.add(this.clearItem);
		this.menu.add(this.saveItem);
		this.menu.addSeparator();
		this.menu.add(this.closeItem);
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
