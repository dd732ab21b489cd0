/*
 * Removes every selected key binding from StrategyPanel.keyBindings, the list model and the
 * parallel bindings list. This relies on the model and the bindings list sharing indexes.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JList;

final class KeyBindingRemoveListener implements ActionListener {
   private StrategyPanel owner;
   private final JList list;
   private final List bindings;
   private final DefaultListModel model;

   KeyBindingRemoveListener(StrategyPanel panel, JList list, List bindings, DefaultListModel model) {
      this.owner = panel;
      this.list = list;
      this.bindings = bindings;
      this.model = model;
   }

   @Override
   public final void actionPerformed(ActionEvent event) {
      int[] selected;
      // Sorts ascending and then walks from the end, so each removal leaves the lower indexes
      // still to be removed unchanged. For example, a selection of [1, 3] removes 3 first, then 1.
      Arrays.sort(selected = this.list.getSelectedIndices());

      for(int i = selected.length - 1; i >= 0; --i) {
         int index = selected[i];
         StrategyPanel.keyBindings.remove(((Map.Entry)this.bindings.get(index)).getKey());
         this.model.remove(index);
         this.bindings.remove(index);
         this.list.invalidate();
      }

   }
}
