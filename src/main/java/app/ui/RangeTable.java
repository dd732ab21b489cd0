/*
 * A JTable for the strategy range that renders every cell through one shared HandCellRenderer and
 * offers popup menus to force a hand's action or edit a column. Static helpers collect user
 * choices through dialogs and pass them to SolverEngine for the node of MainTabs' current
 * GameState. Columns list child actions sorted by Bid score (handAt), while matchup data uses the
 * unsorted child order (positionOf), so both lookups are needed to get from a column to its data.
 * selectedHand is read by the force action, and selectedRange by HandCell.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public final class RangeTable extends JTable {
   private static final long serialVersionUID = -8010526296854850002L;
   Point popupPoint;
   static HandRange settings;
   static Result selectedHand;
   static HandGrouping selectedRange;
   static JPopupMenu contextMenu = new JPopupMenu();
   private static TableCellRenderer cellRenderer = new HandCellRenderer();

   static {
      new ArrayList<>();
   }

   private static Comparator rankComparator = new HandRankComparator();
   /**
    * Grows only when a larger array is sorted and holds the ints of the most recent sortByRank
    * call.
    */
   private static int[] sortedValues = new int[5];

   public RangeTable(Object[][] rows, Object[] columnNames) {
      super(rows, columnNames);
      // Replaces the default model that the superclass builds from rows and columnNames.
      NonEditableTableModel tableModel = new NonEditableTableModel(this);
      // A 12-point font gives 25.2, which rounds to a 25-pixel row.
      this.setRowHeight(Math.round(2.1F * (float)this.getFont().getSize()));
      this.setModel(tableModel);
      this.getTableHeader().addMouseListener(new TableMouseHandler(this));
      JMenuItem forceItem = new JMenuItem(FrequencyCounter.unshift1(new char[]{}));
      // Shows the hand's cards, a fold choice and one radio button per child action, and does
      // nothing if no hand is selected.
      forceItem.addActionListener(event -> {
         Result hand = selectedHand;
         if(hand != null){
            GameState state = MainTabs.currentState();
            JPanel panel = new JPanel();
            ButtonGroup group = new ButtonGroup();
            int[] childIndices = SolverEngine.getChildIndices(state);
            double[] choices = new double[childIndices.length];
            int index = 0;
            panel.add(new CardRowView(hand.cards));
            JRadioButton foldButton = new JRadioButton(FrequencyCounter.unshift26(new char[]{}));
            panel.add(foldButton);
            group.add(foldButton);
            int count = childIndices.length;

            for(int k = 0; k < count; ++k) {
               int childIndex = childIndices[k];
               JRadioButton button = new JRadioButton(Bid.describeValue(childIndex));
               panel.add(button);
               group.add(button);
               // index runs in step with k, so choices[k] belongs to childIndices[k].
               button.addItemListener(new OneHotListener(choices, index++));
            }

            String[] options = new String[]{FrequencyCounter.unshift27(new char[]{}), "Cancel"};
            // The dialog returns 0 only for the first (confirm) option; Cancel or closing the
            // dialog changes nothing.
            if(JOptionPane.showOptionDialog(StrategyPanel.frame, panel, FrequencyCounter.unshift28(new char[]{}), JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[1]) == 0){
               // Fold clears this hand's strategy. Otherwise indexOfMax picks the action flagged
               // in choices and sets it to 1.0, and if no button is selected nothing is written.
               if(foldButton.isSelected()){
                  SolverEngine.clearStrategy(SolverEngine.getNodeId(state), hand.order);
               } else if(group.getSelection() != null) {
                  SolverEngine.setActionValue(SolverEngine.getNodeId(state), hand.order, indexOfMax(choices), 1.0D);
               }
            }

         }
      });
      JMenuItem setValueItem = new JMenuItem(FrequencyCounter.unshift6(new char[]{}));
      setValueItem.addActionListener(new SetColumnValueListener(this));
      JMenuItem resetItem = new JMenuItem(FrequencyCounter.unshift7(new char[]{}));
      resetItem.addActionListener(new ResetColumnListener(this));
      JMenu columnMenu = new JMenu(FrequencyCounter.unshift8(new char[]{}));
      columnMenu.add(setValueItem);
      columnMenu.add(resetItem);
      JMenuItem restoreItem = new JMenuItem(FrequencyCounter.unshift9(new char[]{}));
      restoreItem.addActionListener(new RestoreColumnListener(this));
      JMenuItem clearItem = new JMenuItem(FrequencyCounter.unshift10(new char[]{}));
      clearItem.addActionListener(new ClearColumnListener(this));
      columnMenu.add(restoreItem);
      columnMenu.add(clearItem);
      this.setFillsViewportHeight(true);
      // Both the column menu and the force item go to PopupMenuHandler, which chooses which to
      // show.
      this.addMouseListener(new PopupMenuHandler(this, columnMenu, forceItem, this));
   }

   public static double askBounty(GameState state, int column) {
      try {
         // Any failure, including Cancel (parseDouble rejects null) or text that is not a number,
         // returns 0.0, so a cancelled dialog looks the same as a zero bounty.
         double bounty = Double.parseDouble(JOptionPane.showInputDialog(StrategyPanel.frame, String.valueOf(FrequencyCounter.unshift14(new char[]{})) + Bid.describeValue(SolverEngine.getChildIndices(state)[column]) + " will be: EV+potsize*x", "Set bounty", JOptionPane.PLAIN_MESSAGE));
         return bounty;
      } catch (Exception e) {
         return 0.0D;
      }
   }

   public static double askForceFrequency(GameState state, int column) {
      try {
         String input;
         // A cancelled dialog and a parse failure both return the sentinel -1.0.
         if((input = JOptionPane.showInputDialog(StrategyPanel.frame, String.valueOf(FrequencyCounter.unshift15(new char[]{})) + Bid.describeValue(SolverEngine.getChildIndices(state)[column]), "Force frequency", JOptionPane.PLAIN_MESSAGE)) == null) {
            return -1.0D;
         } else {
            // A fixed marker text is removed from the input before the number is read as a
            // percentage, so an input of 25 returns 0.25.
            double percent = Double.parseDouble(input.replace(FrequencyCounter.unshift16(new char[]{'5'}), ""));
            return percent / 100.0D;
         }
      } catch (Exception e) {
         return -1.0D;
      }
   }

   public static void showSettingsDialog(HandRange range) {
      // A null range means the whole range: a HandRange or an OmahaRange, chosen by
      // StrategyPanel.isSpecialCurrent and filled with all hands.
      if(range == null){
         range = StrategyPanel.isSpecialCurrent() ? new HandRange() : new OmahaRange();
         range.fillAll();
      }

      GameState state = MainTabs.currentState();
      JPanel panel = new JPanel(new BorderLayout());
      ButtonGroup group = new ButtonGroup();
      int[] childIndices = SolverEngine.getChildIndices(state);
      int index = 0;
      // A one-element array lets IndexSelectListener record the chosen action index from inside
      // the listener.
      int[] selectedIndex = new int[1];
      JRadioButton foldButton = new JRadioButton(FrequencyCounter.unshift17(new char[]{}));
      JPanel actionPanel;
      (actionPanel = new JPanel()).setBorder(BorderFactory.createTitledBorder(FrequencyCounter.unshift18(new char[]{})));
      actionPanel.add(foldButton);
      group.add(foldButton);
      int count = childIndices.length;

      for(int k = 0; k < count; ++k) {
         int childIndex = childIndices[k];
         JRadioButton button = new JRadioButton(Bid.describeValue(childIndex));
         actionPanel.add(button);
         group.add(button);
         button.addItemListener(new IndexSelectListener(selectedIndex, index));
         ++index;
      }

      JCheckBox proportionalBox;
      (proportionalBox = new JCheckBox(FrequencyCounter.unshift19(new char[]{}))).setToolTipText(FrequencyCounter.unshift20(new char[]{}));
      panel.add(proportionalBox, "North");
      panel.add(actionPanel, "Center");
      String[] options = new String[]{FrequencyCounter.unshift21(new char[]{}), "Cancel"};
      if(JOptionPane.showOptionDialog(StrategyPanel.frame, panel, FrequencyCounter.unshift22(new char[]{}), JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[1]) == 0){
         // Fold passes -1 as the action index. Otherwise selectedIndex[0] is used, and it stays 0
         // if no action button was ever picked.
         if(foldButton.isSelected()){
            SolverEngine.applyToRange(SolverEngine.getNodeId(state), range, MainTabs.getSelectedCards(), -1, proportionalBox.isSelected());
         } else {
            SolverEngine.applyToRange(SolverEngine.getNodeId(state), range, MainTabs.getSelectedCards(), selectedIndex[0], proportionalBox.isSelected());
         }
      }

   }

   /**
    * Ties keep the earliest index, and an empty array returns 0.
    */
   private static final int indexOfMax(double[] values) {
      int best = 0;

      for(int i = 0; i < values.length; ++i) {
         best = values[i] > values[best] ? i : best;
      }

      return best;
   }

   @Override
   public final TableCellRenderer getCellRenderer(int row, int column) {
      // Every cell uses the same renderer whatever its row or column.
      return cellRenderer;
   }

   /**
    * Returns -1 for a negative index and otherwise the position of the first match. With children
    * {7, 3, 9}, 9 gives 2, and a value not in the list gives the list length, here 3.
    */
   public static int positionOf(GameState state, int childIndex) {
      if(childIndex < 0) {
         return -1;
      } else {
         int[] childIndices = SolverEngine.getChildIndices(state);
         int position = 0;
         int count = childIndices.length;

         for(int k = 0; k < count; ++k) {
            int current = childIndices[k];
            if(current == childIndex) {
               break;
            }

            ++position;
         }

         return position;
      }
   }

   public static int handAt(GameState state, int column) {
      // The column indexes the rank-sorted child list, and a negative column gives -1.
      return column < 0 ? -1 : sortByRank(SolverEngine.getChildIndices(state))[column];
   }

   /**
    * Returns the values sorted by rank, boxed, and also copies them into sortedValues. Entries
    * past the current length are left over from earlier, larger sorts.
    */
   public static Integer[] sortByRank(int[] values) {
      Integer[] boxed = new Integer[values.length];

      for(int i = 0; i < boxed.length; ++i) {
         boxed[i] = Integer.valueOf(values[i]);
      }

      Arrays.sort(boxed, rankComparator);
      if(sortedValues.length < boxed.length) {
         sortedValues = new int[boxed.length];
      }

      for(int i = 0; i < boxed.length; ++i) {
         sortedValues[i] = boxed[i].intValue();
      }

      return boxed;
   }
}
