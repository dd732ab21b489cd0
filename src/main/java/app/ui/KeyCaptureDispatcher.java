/*
 * Records each released key's code into StrategyPanel.pressedKey and shows the key's name on the
 * label.
 */
package app.ui;

import java.awt.KeyEventDispatcher;
import java.awt.event.KeyEvent;

import javax.swing.JLabel;

final class KeyCaptureDispatcher implements KeyEventDispatcher {
   private final JLabel label;

   KeyCaptureDispatcher(JLabel label) {
      this.label = label;
   }

   @Override
   public final boolean dispatchKeyEvent(KeyEvent event) {
      if (event.getID() == KeyEvent.KEY_RELEASED) {
         StrategyPanel.pressedKey = event.getKeyCode();
         System.lineSeparator();
         this.label.setText(KeyEvent.getKeyText(StrategyPanel.pressedKey));
         this.label.invalidate();
         this.label.repaint();
      }

      // Returning false lets the event continue through normal dispatch.
      return false;
   }
}
