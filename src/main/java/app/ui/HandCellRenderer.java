/*
 * A JTable renderer that returns one shared HandCell for Result and Matchup values and one shared
 * label for anything else. For Result rows in sort mode 2, the stripe flag is carried down from
 * the row above, so shading changes each time the hand order changes.
 */
package app.ui;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

final class HandCellRenderer extends DefaultTableCellRenderer {
   private static final long serialVersionUID = -7354395597576935695L;
   private static HandCell cellPanel = new HandCell(FrequencyCounter.unshift23(new char[0]));
   private static JLabel textLabel;

   static {
      textLabel = new JLabel(FrequencyCounter.unshift24(new char[0]));
   }

   @Override
   public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      if (value instanceof Result) {
         Result result = (Result)value;
         if (Result.sortMode == 2) {
            System.lineSeparator();
            // Row 0 keeps its own flag. Later rows copy or flip the flag the previous Result holds
            // at that moment, and they assume that cell holds a Result.
            if (row > 0) {
               Result previous = (Result)table.getModel().getValueAt(row - 1, column);
               // the stripe flips whenever the order changes from the previous row
               if (previous.order != result.order) {
                  result.selected = !previous.selected;
               } else {
                  result.selected = previous.selected;
               }
            }
         }

         // Returning the same instance for every cell works because JTable paints the returned
         // component before it asks for the next one.
         HandCell cell = cellPanel;
         cellPanel.showHand(result);
         if (result.selected) {
            cell.rowStripe = 1;
         } else {
            cell.rowStripe = 0;
         }

         return cell;
      } else if (value instanceof Matchup) {
         cellPanel.showCombo((Matchup)value, column);
         return cellPanel;
      } else {
         // Any other value, null included, gets the shared label, which keeps whatever text it
         // showed last.
         if (value instanceof String) {
            textLabel.setText((String)value);
            return textLabel;
         }

         return textLabel;
      }
   }
}
