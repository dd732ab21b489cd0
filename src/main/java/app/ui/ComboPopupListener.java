/*
 * Rebuilds a combo box's choices each time its dropdown is about to open, so files added or
 * removed since the last opening show up. The fixed default entry always comes first, followed by
 * every entry of HandGrouping.fileList after it is reloaded.
 */
package app.ui;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/** Refresh file list when dropdown open. */
final class ComboPopupListener implements PopupMenuListener {

	/** Scope for inner classes. */
	private MainTabs owner;

	private final String defaultItem;

	private final JComboBox combo;

	ComboPopupListener(final MainTabs owner, final String defaultItem, final JComboBox combo) {
		this.owner = owner;
		this.defaultItem = defaultItem;
		this.combo = combo;
	}

	@Override
	public final void popupMenuWillBecomeVisible(final PopupMenuEvent e) {
		HandGrouping.reloadFiles();
		// A fresh DefaultComboBoxModel selects the first element added, so every opening resets
		// the selection to the default entry.
		DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<>();
		model.addElement(defaultItem);
		for (FileListItem file : HandGrouping.fileList)
			model.addElement(file);
		combo.setModel(model);
	}

	@Override
	public final void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {}

	@Override
	public final void popupMenuCanceled(final PopupMenuEvent e) {}

}
