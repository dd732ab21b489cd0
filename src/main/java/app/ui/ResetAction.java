/*
 * Removes StrategyPanel.rootNode and its subtree when triggered. With no current node nothing
 * happens, and reset itself leaves a node without a parent in place.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ResetAction implements ActionListener {
   private StateTree owner;

   ResetAction(StateTree tree) {
      this.owner = tree;
   }

   @Override
   public final void actionPerformed(ActionEvent event) {
      if (StrategyPanel.rootNode != null) {
         StrategyPanel.rootNode.reset();
      }

   }
}
