/*
 * Refreshes the settings tab each time it becomes selected, rebuilding its unit fields and the
 * memory panel. Switching to any other tab does nothing.
 */
package app.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listener for tab changes.
 */
final class TabChangeListener implements ChangeListener {
    private MainTabs owner;

    TabChangeListener(MainTabs parent) {
        owner = parent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void stateChanged(ChangeEvent e) {
        if (MainTabs.tabs.getSelectedComponent() == MainTabs.settingsPanel) {
            MainTabs.rebuildUnitFields();
            MemoryPanel.instance.refresh();
        }
    }
}
