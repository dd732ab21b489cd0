/*
 * Keeps MainTabs' selected card list in step with one card toggle button. The button's card name
 * joins the button's symbol, a fixed string and symbols[position]. After each accepted change, the
 * text field is rewritten from the list and the views are refreshed.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;
import javax.swing.JToggleButton;

/**
 * Listener for card selection toggle buttons.
 */
final class ToggleSelectionListener implements ActionListener {
    private MainTabs owner;

    private final JToggleButton button;

    private final char symbol;

    private final char[] symbols;

    private final int position;

    private final JTextField field;

    ToggleSelectionListener(MainTabs parent, JToggleButton button, char symbol, char[] symbols, int position, JTextField field) {
        owner = parent;
        this.button = button;
        this.symbol = symbol;
        this.symbols = symbols;
        this.position = position;
        this.field = field;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void actionPerformed(ActionEvent e) {
        if (button.isSelected()) {
            // A sixth card is refused by unselecting the button again, and a name already in the
            // list is not added twice.
            if (MainTabs.selectedCards.size() >= 5) button.setSelected(false);
            else if (!MainTabs.selectedCards.contains(symbol + FrequencyCounter.unshift1(new char[0]) + symbols[position]))
                MainTabs.selectedCards.add(symbol + FrequencyCounter.unshift1(new char[0]) + symbols[position]);

            field.setText(MainTabs.joinSelectedCards());
            MainTabs.refreshViews();
        } else {
            Card card = Card.parse(symbol + FrequencyCounter.unshift1(new char[0]) + symbols[position]);
            boolean inBoard = false;

            // During a solve, a card on the solver's board cannot be deselected: the button is
            // reselected and the list stays unchanged.
            if (Coordinator.isBusy() && SolverEngine.boardCards != null)
                for (Card boardCard : SolverEngine.boardCards)
                    if (boardCard.sameAs(card)) {
                        inBoard = true;
                        break;
                    }

            if (inBoard) button.setSelected(true);
            else {
                MainTabs.selectedCards.remove(symbol + FrequencyCounter.unshift1(new char[0]) + symbols[position]);
                field.setText(MainTabs.joinSelectedCards());
                MainTabs.refreshViews();
            }
        }
    }
}
