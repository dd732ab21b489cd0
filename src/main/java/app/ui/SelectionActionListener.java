/*
 * Builds the exclusion list for a quick preview of the root node. It copies the panel's selected
 * filters and adds the typed action when its box is checked and its code is positive, so −1 and 0
 * are left out. The list is stored in quickSettings and shown through showPreview.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

final class SelectionActionListener implements ActionListener {
   private StateTree owner;

   SelectionActionListener(StateTree tree) {
      this.owner = tree;
   }

   @Override
   public final void actionPerformed(ActionEvent event) {
      if (StrategyPanel.rootNode != null) {
         // Copying keeps the added action out of selectedFilters itself.
         List filters = new ArrayList(StrategyPanel.instance.selectedFilters);
         if (StrategyPanel.instance.actionBox.isSelected() && StrategyPanel.instance.action.getValue() > 0) {
            filters.add(StrategyPanel.instance.action);
         }

         StrategyPanel.quickSettings.exclusions = filters;
         this.owner.showPreview(StrategyPanel.rootNode, StrategyPanel.quickSettings);
      }

   }
}
