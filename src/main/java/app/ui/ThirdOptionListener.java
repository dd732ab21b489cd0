package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * Listener for the third option checkbox
 */
final class ThirdOptionListener implements ActionListener {

    private OptionPanel panel;
    private final JCheckBox checkBox;

    ThirdOptionListener(OptionPanel panel, JCheckBox checkBox) {
        this.panel = panel;
        this.checkBox = checkBox;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        if (this.checkBox.isSelected()) {
            this.panel.selectedItems.add(String.valueOf(Card.suitChar(1)));
            this.panel.updateSelection();
        } else {
            String suit = String.valueOf(Card.suitChar(1));
            for (int i = 0; i < this.panel.selectedItems.size(); ++i) {
                if (suit.equals(this.panel.selectedItems.get(i))) {
                    this.panel.selectedItems.remove(i);
                    break;
                }
            }
            this.panel.updateSelection();
        }
    }
}
