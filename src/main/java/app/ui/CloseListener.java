/*
 * Flags the panel as closed when its window closes and saves the frame's position and size in
 * EquityPanel's static fields, so the next window opens at the same place and size.
 */
package app.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

final class CloseListener extends WindowAdapter {
    private EquityPanel panel;
    private final JFrame frame;

    CloseListener(final EquityPanel panel, final JFrame frame) {
        this.panel = panel;
        this.frame = frame;
    }

    @Override
    public final void windowClosing(final WindowEvent windowEvent) {
        this.panel.closed = true;
        // A maximized frame's bounds are not saved, so the stored values keep the last
        // normal-window geometry.
        if (this.frame.getExtendedState() != JFrame.MAXIMIZED_BOTH) {
            EquityPanel.windowX = this.frame.getX();
            EquityPanel.windowY = this.frame.getY();
            EquityPanel.windowWidth = this.frame.getWidth();
            EquityPanel.windowHeight = this.frame.getHeight();
        }
    }
}
