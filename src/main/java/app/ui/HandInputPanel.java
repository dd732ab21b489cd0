/*
 * Provides a Swing panel with one text field where hand codes are typed, plus a static parser that
 * turns such a line into Bid objects. The tooltip, border title and initial field text all come
 * from FrequencyCounter strings. The copy constructor builds a fresh panel and then copies the
 * other panel's text. parseCodes does not depend on any panel instance and can be called on its
 * own.
 */
package app.ui;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Panel with a single text field for entering hand codes.
 */
final class HandInputPanel extends JPanel {

    /**
     * The field starts with a FrequencyCounter string; the copy constructor later overwrites this
     * text.
     */
    JTextField input = new JTextField(FrequencyCounter.unshift42(new char[] {}));

    /**
     * Builds the panel with its single text field.
     */
    public HandInputPanel() {
        super(new BorderLayout());
        // The tooltip is joined from six FrequencyCounter pieces in this order, and the field and
        // the panel share it, so hovering over either shows the same text.
        String tooltip = FrequencyCounter.unshift43(new char[] {});
        tooltip = tooltip + FrequencyCounter.unshift44(new char[] {});
        tooltip = tooltip + FrequencyCounter.unshift45(new char[] {});
        tooltip = tooltip + FrequencyCounter.unshift46(new char[] {});
        tooltip = tooltip + FrequencyCounter.unshift47(new char[] {});
        tooltip = tooltip + FrequencyCounter.unshift48(new char[] {});
        input.setToolTipText(tooltip);
        setToolTipText(tooltip);
        setBorder(BorderFactory.createTitledBorder(FrequencyCounter.unshift49(new char[] {})));
        // In BorderLayout.NORTH the field keeps its preferred height and stretches only in width.
        add(input, BorderLayout.NORTH);
    }

    /**
     * Builds the panel seeded with the current text from another panel.
     */
    public HandInputPanel(HandInputPanel other) {
        // this() runs first so the copy gets its own field, tooltip and border before the text is
        // replaced.
        this();
        input.setText(other.input.getText());
    }

    /**
     * Parses a line of hand codes into Bids; numeric codes become 40000 + the code, unparsable ones are skipped.
     */
    public static List parseCodes(String line) {
        List result = new ArrayList();
        String[] parts = FrequencyCounter.split(line, FrequencyCounter.unshift50(new char[] {}));
        int count = parts.length;
        for (int i = 0; i < count; i++) {
            String code = parts[i];
            code = code.trim();
            // Pieces that are blank after trimming add nothing to the result.
            if (code.isEmpty()) {
                continue;
            }
            // The three special codes are compared case-insensitively, before any numeric parse is
            // tried.
            if (code.equalsIgnoreCase(FrequencyCounter.unshift1(new char[] {}))) {
                result.add(new Bid(6));
            } else if (code.equalsIgnoreCase(FrequencyCounter.unshift2(new char[] {}))) {
                result.add(new Bid(-1));
            } else if (code.equalsIgnoreCase(FrequencyCounter.unshift3(new char[] {}))) {
                result.add(new Bid(5));
            } else {
                String suffix = FrequencyCounter.unshift4(new char[] {});
                // When the code ends with the suffix, exactly one trailing character is cut off,
                // so 12 followed by a one-character suffix still becomes Bid(40012).
                if (!suffix.isEmpty() && code.endsWith(suffix)) {
                    code = code.substring(0, code.length() - 1);
                }
                try {
                    // Any exception, such as NumberFormatException for text like abc, skips only
                    // this code, and the rest of the line keeps parsing.
                    int value = 40000 + Integer.parseInt(code);
                    result.add(new Bid(value));
                } catch (Exception e) {
                }
            }
        }
        return result;
    }
}
