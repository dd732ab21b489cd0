/*
 * Runs a chain of modal dialogs that ends, if confirmed, in StrategyPanel.rebuildTree. The first
 * dialog shows the radio panel with two mode options, and only the first option continues. The
 * second dialog offers the stack panel. Its first option rebuilds with no custom players and −1 as
 * the first actor. In betting mode 0 there is also "Custom blinds", which opens a third dialog on
 * the start panel; confirming that one rebuilds with StrategyPanel.customPlayers and firstToAct.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

final class ConfirmActionListener implements ActionListener {
   private StrategyPanel owner;

   ConfirmActionListener(StrategyPanel panel) {
      this.owner = panel;
   }

   @Override
   public final void actionPerformed(ActionEvent event) {
      Object[] modeOptions = new Object[]{new StringBuilder(FrequencyCounter.unshift31(new char[0])), new StringBuilder(FrequencyCounter.unshift32(new char[0]))};
      // showOptionDialog returns the index of the pressed option, or −1 when the dialog is closed,
      // so closing it counts as declining.
      if (JOptionPane.showOptionDialog(StrategyPanel.frame, this.owner.buildRadioPanel(), FrequencyCounter.unshift33(new char[0]), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, modeOptions, modeOptions[0]) == 0) {
         Object[] stackOptions;
         // bettingMode is read only after the first dialog closes, so the options offered reflect
         // its value at that moment.
         if (StrategyPanel.bettingMode == 0) {
            stackOptions = new Object[]{FrequencyCounter.unshift34(new char[0]), "Custom blinds", "Cancel"};
         } else {
            stackOptions = new Object[]{FrequencyCounter.unshift35(new char[0]), "Cancel"};
         }

         int stackChoice;
         if ((stackChoice = JOptionPane.showOptionDialog(null, StrategyPanel.buildStackPanel(), FrequencyCounter.unshift36(new char[0]), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, stackOptions, stackOptions[0])) == 0) {
            StrategyPanel.rebuildTree(StrategyPanel.playerCount, StrategyPanel.bettingMode, null, -1);
         } else if (stackChoice == 1 && StrategyPanel.bettingMode == 0) {
            Object[] startOptions = new Object[]{FrequencyCounter.unshift37(new char[0]), "Cancel"};
            if (JOptionPane.showOptionDialog(null, StrategyPanel.buildStartPanel(), FrequencyCounter.unshift38(new char[0]), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, startOptions, startOptions[0]) == 0) {
               StrategyPanel.rebuildTree(StrategyPanel.playerCount, StrategyPanel.bettingMode, StrategyPanel.customPlayers, StrategyPanel.firstToAct);
            }
         }
      }

   }
}
