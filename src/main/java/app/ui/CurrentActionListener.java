/*
 * When the action fires and a root node exists, asks StrategyPanel.chooseAction for a Bid and
 * applies its code to the root node. A null choice does nothing.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CurrentActionListener implements ActionListener {
   private StateTree owner;

   CurrentActionListener(StateTree tree) {
      this.owner = tree;
   }

   @Override
   public final void actionPerformed(ActionEvent event) {
      if (StrategyPanel.rootNode != null) {
         Bid bid;
         if ((bid = StrategyPanel.chooseAction()) != null) {
            StrategyPanel.rootNode.applyAction(bid.getValue());
         }
      }

   }
}
