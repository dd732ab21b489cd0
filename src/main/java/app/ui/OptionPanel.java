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

    public ArrayList selectedItems;

    public OptionPanel(RangeGrid grid) {
        selectedItems = new ArrayList();
        this.controller = grid;
        final char[] labels = {Card.suitChar(0), Card.suitChar(1), Card.suitChar(2), Card.suitChar(3)};
        final JCheckBox firstBox = new JCheckBox(
                FrequencyCounter.unshift1(new char[]{}) + labels[3] + "</FONT></FONT>");
        firstBox.addActionListener(new FirstOptionListener(this, firstBox));
        add(firstBox);

        final JCheckBox secondBox = new JCheckBox(
                FrequencyCounter.unshift4(new char[]{}) + labels[0] + "</FONT></FONT>");
        secondBox.addActionListener(new SecondOptionListener(this, secondBox));
        add(secondBox);

        final JCheckBox thirdBox = new JCheckBox(
                FrequencyCounter.unshift7(new char[]{}) + labels[1] + "</FONT></FONT>");
        thirdBox.addActionListener(new ThirdOptionListener(this, thirdBox));
        add(thirdBox);

        final JCheckBox fourthBox = new JCheckBox(
                FrequencyCounter.unshift10(new char[]{}) + labels[2] + "</FONT></FONT>");
        fourthBox.addActionListener(new FourthOptionListener(this, fourthBox));
        add(fourthBox);
    }

    /**
     * Refresh the grid according to the selected options
     */
    public final void updateSelection() {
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
