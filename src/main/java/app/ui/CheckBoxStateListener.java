/*
 * Keeps the global Settings.verbose flag equal to the check box's selection on every change event.
 */
package app.ui;

import javax.swing.JCheckBox;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Copies the check box state into {@link Settings#verbose}.
 */
final class CheckBoxStateListener implements ChangeListener {
    private MainTabs owner;

    private final JCheckBox checkBox;

    CheckBoxStateListener(MainTabs parent, JCheckBox checkBox) {
        owner = parent;
        this.checkBox = checkBox;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void stateChanged(ChangeEvent e) {
        // Reading the selection, rather than toggling, stays correct when one click fires several
        // change events.
        Settings.verbose = checkBox.isSelected();
    }
}
