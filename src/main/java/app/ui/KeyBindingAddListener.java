/*
 * Adds or replaces a key binding. It prompts for a key code and an action, stores the pair in
 * StrategyPanel.keyBindings, and appends it to the parallel bindings list and the list model. The
 * map, the list and the model must describe the same keys, and the list and the model must share
 * the same index order. The remove step relies on both.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.AbstractMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JList;

final class KeyBindingAddListener implements ActionListener {
   private StrategyPanel owner;
   private final List bindings;
   private final DefaultListModel listModel;
   private final JList bindingList;

   KeyBindingAddListener(StrategyPanel panel, List bindings, DefaultListModel listModel, JList bindingList) {
      this.owner = panel;
      this.bindings = bindings;
      this.listModel = listModel;
      this.bindingList = bindingList;
   }

   @Override
   public final void actionPerformed(ActionEvent event) {
      Integer keyCode;
      Bid bid;
      // Declining either prompt, which yields null, leaves every structure unchanged.
      if ((keyCode = StrategyPanel.promptInteger()) != null && (bid = StrategyPanel.chooseAction()) != null) {
         // A key already bound is first removed from all three structures, so each key appears
         // once. The index found in bindings is also used on the model. If the map held the key
         // but bindings did not, index would stay −1.
         if (StrategyPanel.keyBindings.containsKey(keyCode)) {
            int index = -1;

            for(int i = 0; i < this.bindings.size(); ++i) {
               if (((Integer)((Map.Entry)this.bindings.get(i)).getKey()).equals(keyCode)) {
                  index = i;
                  break;
               }
            }

            StrategyPanel.keyBindings.remove(keyCode);
            this.listModel.remove(index);
            this.bindings.remove(index);
         }

         // The new or replacing binding is always appended at the end, so rebinding a key moves it
         // to the bottom of the list.
         StrategyPanel.keyBindings.put(keyCode, bid.getValue());
         this.bindings.add(new AbstractMap.SimpleEntry(keyCode, Integer.valueOf(bid.getValue())));
         // The row text is the key's name, a separator string from unshift25, and the action's
         // label from describeBid.
         this.listModel.addElement(KeyEvent.getKeyText(keyCode.intValue()) + FrequencyCounter.unshift25(new char[0]) + Bid.describeBid(bid));
         this.bindingList.invalidate();
      }

   }
}
