/*
 * Keeps StrategyPanel.instance.action in step with a text field by re-parsing the whole text after
 * every document change. A trailing percent sign followed by an integer gives 40000 plus that
 * number. A plain integer gives Bid.threshold plus that number. Empty or unparsable text gives −1.
 */
package app.ui;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class BidFieldListener implements DocumentListener {
   private StrategyPanel owner;
   private final JTextField field;

   BidFieldListener(StrategyPanel panel, JTextField field) {
      this.owner = panel;
      this.field = field;
   }

   @Override
   public final void changedUpdate(DocumentEvent event) {
      this.updateBid();
   }

   @Override
   public final void removeUpdate(DocumentEvent event) {
      this.updateBid();
   }

   @Override
   public final void insertUpdate(DocumentEvent event) {
      this.updateBid();
   }

   private void updateBid() {
      String text;
      // An empty field yields −1, the code Bid.describe labels separately.
      if ((text = this.field.getText()).length() == 0) {
         StrategyPanel.instance.action = new Bid(-1);
      } else {
         String number;
         // For example, "25%" becomes code 40025 and "x%" becomes −1.
         if (text.charAt(text.length() - 1) == '%') {
            if (FrequencyCounter.isInteger(number = text.substring(0, text.length() - 1))) {
               StrategyPanel.instance.action = new Bid(40000 + Integer.parseInt(number));
            } else {
               StrategyPanel.instance.action = new Bid(-1);
            }
         } else {
            int value;
            if (FrequencyCounter.isInteger(this.field.getText())) {
               // With threshold 11, typing "5" gives 16, which Bid.describe renders back as 5.
               value = Bid.threshold + Integer.parseInt(this.field.getText());
            } else {
               value = -1;
            }

            // Only the plain-number branch skips the replacement when the code is unchanged. The
            // empty and percentage branches always install a new instance.
            if (StrategyPanel.instance.action.getValue() != value) {
               StrategyPanel.instance.action = new Bid(value);
            }
         }
      }
   }
}
