/*
 * Turns key releases on a StateTree into actions on StrategyPanel.rootNode, and does nothing when
 * there is no root node. User bindings are checked first, so binding a key overrides its built-in
 * meaning. Unbound key codes 155 and 65 save the tree, 82 and 127 reset the root node, and 113
 * applies the action picked through StrategyPanel.chooseAction.
 */
package app.ui;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

final class KeyShortcutListener implements KeyListener {
   private StateTree owner;

   KeyShortcutListener(StateTree tree) {
      this.owner = tree;
   }

   @Override
   public final void keyTyped(KeyEvent event) {
   }

   @Override
   public final void keyPressed(KeyEvent event) {
      // Leave this listener as the only key listener on the tree
      KeyListener[] listeners;
      // Runs on every key press, so any listener added later is removed at the next press.
      int count = (listeners = this.owner.getKeyListeners()).length;

      for(int i = 0; i < count; ++i) {
         KeyListener listener;
         if ((listener = listeners[i]) != this) {
            this.owner.removeKeyListener(listener);
         }
      }

   }

   @Override
   public final void keyReleased(KeyEvent event) {
      if (StrategyPanel.rootNode != null) {
         Bid bid;
         if (StrategyPanel.keyBindings.containsKey(event.getKeyCode())) {
            // A stored code of −1 means the default action: Bid.decide picks it from the root
            // node's current state.
            if ((bid = new Bid((Integer)StrategyPanel.keyBindings.get(event.getKeyCode()))).getValue() == -1) {
               StrategyPanel.rootNode.applyAction(Bid.decide(StrategyPanel.rootNode.state).getValue(), true);
            } else {
               StrategyPanel.rootNode.applyAction(bid.getValue(), true);
            }
         } else if (event.getKeyCode() != 155 && event.getKeyCode() != 65) {
            if (event.getKeyCode() != 82 && event.getKeyCode() != 127) {
               if (event.getKeyCode() == 113) {
                  if ((bid = StrategyPanel.chooseAction()) != null) {
                     StrategyPanel.rootNode.applyAction(bid.getValue());
                  }
               }
            } else {
               StrategyPanel.rootNode.reset();
            }
         } else {
            StrategyPanel.saveTree();
         }

      }
   }
}
