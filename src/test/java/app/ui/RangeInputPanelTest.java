/*
 * Types Omaha range text into a RangeInputPanel bound to an OmahaRange, then checks the panel's
 * sum label and the model's weights. After each entry the test polls the label every 20 ms until
 * it shows the expected ending or 10 seconds pass, so the sum may change after setText returns.
 * Three forms are covered: a weighted single hand, a hand class, and a share of all hands.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

class RangeInputPanelTest {

    @Test
    void typedOmahaRangeFillsWeightsAndSum() throws Exception {
        OmahaRange model = new OmahaRange();
        RangeInputPanel panel = new RangeInputPanel(model);
        JLabel sum = (JLabel) panel.getComponent(0);
        // "@50" gives AsKsQhJh weight 0.5 and the second hand adds 1, so the sum is 1.5; against
        // all four-card hands that rounds to 0.0%.
        panel.input.setText("AsKsQhJh@50,7c7d2s2h");
        long end = System.currentTimeMillis() + 10000;
        while (!sum.getText().endsWith("1.5 (0.0%)") && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertTrue(sum.getText().endsWith("1.5 (0.0%)"), sum.getText());
        assertEquals(0.5, model.weights[OmahaRange.lookupHandString("AsKsQhJh", new int[4])]);
        // a hand class: every suit pattern of aces with a pair of kings
        panel.input.setText("AAKK");
        end = System.currentTimeMillis() + 10000;
        while (!sum.getText().endsWith("36.0 (0.0%)") && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertTrue(sum.getText().endsWith("36.0 (0.0%)"), sum.getText());
        // a share of all hands, best first by the list of starting hands the program ships ("%.txt")
        panel.input.setText("10%");
        end = System.currentTimeMillis() + 10000;
        while (!sum.getText().endsWith("(10.0%)") && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertTrue(sum.getText().endsWith("(10.0%)"), sum.getText());
        // The top 10% are set to weight 1 and the rest to 0, so AsTsAhTh is in and quad deuces are
        // out.
        assertEquals(1.0, model.weights[OmahaRange.lookupHandString("AsTsAhTh", new int[4])]);
        assertEquals(0.0, model.weights[OmahaRange.lookupHandString("2s2h2d2c", new int[4])]);
    }
}
