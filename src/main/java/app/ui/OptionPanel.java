/*
 * Shows four checkboxes, each labelled with a character from Card.suitChar, and keeps the
 * characters of the checked ones in selectedItems in the order they were checked. Each checkbox
 * has its own listener, which edits this list and then calls updateSelection to redraw the
 * RangeGrid.
 */
package app.ui;

import java.io.Serializable;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Panel with checkboxes
 */
public final class OptionPanel extends JPanel implements Serializable {

    private RangeGrid controller;

    /**
     * Raw list of one-character strings, changed directly by the four listeners; the order matters
     * when two are selected.
     */
    public ArrayList selectedItems;

    public OptionPanel(RangeGrid rg) {
        selectedItems = new ArrayList();
        this.controller = rg;
        final char[] labels = {Card.suitChar(0), Card.suitChar(1), Card.suitChar(2), Card.suitChar(3)};
        // A label is a markup prefix from FrequencyCounter, the character and closing tags. The
        // attached listener adds the same character, here index 3.
        final JCheckBox cb = new JCheckBox(
                FrequencyCounter.unshift1(new char[]{}) + labels[3] + "</FONT></FONT>");
        cb.addActionListener(new FirstOptionListener(this, cb));
        add(cb);

        final JCheckBox cb2 = new JCheckBox(
                FrequencyCounter.unshift4(new char[]{}) + labels[0] + "</FONT></FONT>");
        cb2.addActionListener(new SecondOptionListener(this, cb2));
        add(cb2);

        final JCheckBox cb3 = new JCheckBox(
                FrequencyCounter.unshift7(new char[]{}) + labels[1] + "</FONT></FONT>");
        cb3.addActionListener(new ThirdOptionListener(this, cb3));
        add(cb3);

        final JCheckBox cb5 = new JCheckBox(
                FrequencyCounter.unshift10(new char[]{}) + labels[2] + "</FONT></FONT>");
        cb5.addActionListener(new FourthOptionListener(this, cb5));
        add(cb5);
    }

    /**
     * Refresh the grid according to the selected options
     */
    public final void updateSelection() {
        // With three or four items selected no branch runs, so the grid keeps its previous labels.
        if (selectedItems.size() == 0) {
            this.controller.resetCells();
        } else if (selectedItems.size() == 1) {
            this.controller.hideCells();
            this.controller.labelCellsUniform((String)selectedItems.get(0));
        } else if (selectedItems.size() == 2) {
            this.controller.hideCells();
            this.controller.labelCellsWithSeparators((String)selectedItems.get(0),
                    (String)selectedItems.get(1));
        }
    }
}
