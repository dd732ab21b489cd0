/*
 * Copies the integer in a text field into StrategyPanel.playerCount whenever text is inserted or
 * removed.
 */
package app.ui;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class CountFieldListener implements DocumentListener {
   private StrategyPanel owner;
   private final JTextField field;

   CountFieldListener(StrategyPanel panel, JTextField field) {
      this.owner = panel;
      this.field = field;
   }

   /**
    * Plain text fields report attribute changes here without any text change, so there is nothing
    * to re-read.
    */
   @Override
   public final void changedUpdate(DocumentEvent event) {
   }

   @Override
   public final void removeUpdate(DocumentEvent event) {
      // Text that is not an integer, such as an empty field after clearing it, leaves the previous
      // playerCount in place.
      if (FrequencyCounter.isInteger(this.field.getText())) {
         StrategyPanel.playerCount = Integer.parseInt(this.field.getText());
      }

   }

   @Override
   public final void insertUpdate(DocumentEvent event) {
      if (FrequencyCounter.isInteger(this.field.getText())) {
         StrategyPanel.playerCount = Integer.parseInt(this.field.getText());
      }

   }
}
