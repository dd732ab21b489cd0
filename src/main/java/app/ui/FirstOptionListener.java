/*
 * Keeps the panel's shared selection list in step with one checkbox. Checking it appends the
 * string of Card.suitChar(3), and unchecking it removes the first matching entry. Either way, the
 * panel then refreshes the grid from the updated list.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * Listener for the first option checkbox
 */
final class FirstOptionListener implements ActionListener {

    private OptionPanel panel;
    private final JCheckBox cb;

    FirstOptionListener(OptionPanel panel, JCheckBox cb) {
        this.panel = panel;
        this.cb = cb;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        if (this.cb.isSelected()) {
            this.panel.selectedItems.add(String.valueOf(Card.suitChar(3)));
            this.panel.updateSelection();
            System.lineSeparator();
        } else {
            String first = String.valueOf(Card.suitChar(3));
            // Only the earliest occurrence in selection order is removed.
            for (int i = 0; i < this.panel.selectedItems.size(); ++i) {
                if (first.equals(this.panel.selectedItems.get(i))) {
                    this.panel.selectedItems.remove(i);
                    break;
                }
            }
            this.panel.updateSelection();
        }
    }
}
