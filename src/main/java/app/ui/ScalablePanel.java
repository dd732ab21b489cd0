package app.ui;

import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Panel whose maximum size follows the button bar's size.
 */
final class ScalablePanel extends JPanel {
    private MainTabs owner;

    ScalablePanel(MainTabs parent, LayoutManager layout) {
        super(layout);
        owner = parent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Dimension getMaximumSize() {
        return MainTabs.buttonBar.getSize();
    }
}
