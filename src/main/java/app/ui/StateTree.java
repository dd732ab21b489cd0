/*
 * Saves, loads and edits a strategy tree of Labels nodes under a GameState root, and shows it in a
 * Swing tree with a right-click menu. Menu actions build a NodeFilter, and showPreview collects
 * the matching nodes into previewNodes. The commit button resets those nodes, and the apply button
 * runs the stored preview again, so the two buttons take turns being enabled. The binary format is
 * a marker long, the root state, a depth-first node stream and optional per-player weights. A
 * stream without the marker is read as older char-based text, and readTree and readState pick the
 * format after peeking at its first eight bytes.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import app.io.AppDirectory;
import lombok.SneakyThrows;

/**
 * Takes its model from the root Labels node passed in. Menus, renderer, selection listener and UI
 * all share static state held on StrategyPanel.
 */
public final class StateTree extends JTree
   {  public StateTree(Labels base)
      {  super(base);
         // commitButton is already set here because field initializers run after super(base)
         // returns and before the rest of this body. applyButton has no initializer, so it is
         // built in the next line.
         commitButton.addActionListener(e -> commitPreview());
         applyButton = new JButton(FrequencyCounter.unshift2(new char[]{}));
         applyButton.addActionListener(e -> applyPreview());
         // Both buttons start disabled, and only showPreview enables commit.
         commitButton.setEnabled(false);
         applyButton.setEnabled(false);

         // Row height tracks the font, and the result is kept in the shared StrategyPanel.cellSize
         // for other code to read. For example, a 12-point font gives round(21.6) = 22 pixels.
         StrategyPanel.cellSize = Math.round(getFont().getSize() * 1.8f);
         setRowHeight(StrategyPanel.cellSize);

         JPopupMenu popup = new JPopupMenu();

         JMenuItem resetItem = new JMenuItem(FrequencyCounter.unshift3(new char[]{}));
         resetItem.addActionListener(new ResetAction(this));

         JMenuItem appendItem = new JMenuItem(FrequencyCounter.unshift4(new char[]{}));
         // Builds its exclusion list as a fresh copy of the panel's selected filters, so adding
         // the panel's own action does not change selectedFilters. The action is added only when
         // its box is ticked and its value is above zero.
         appendItem.addActionListener(e -> 
               {  if(StrategyPanel.rootNode != null)
                  {  final List exclusions = new ArrayList(StrategyPanel.instance.selectedFilters);
                     if(StrategyPanel.instance.actionBox.isSelected() && StrategyPanel.instance.action.getValue() > 0)
                        exclusions.add(StrategyPanel.instance.action);
                     StrategyPanel.rootNode.appendEdits(exclusions);
                  }
               });

         JMenu presetItem = new JMenu(FrequencyCounter.unshift5(new char[]{}));
         final JMenu loadItem = new JMenu(FrequencyCounter.unshift6(new char[]{}));
         final JMenuItem newFilterItem = new JMenuItem(FrequencyCounter.unshift7(new char[]{}));
         // Starts from a new NodeFilter and opens the options dialog on it, so the user edits
         // fresh settings rather than the last loaded ones.
         newFilterItem.addActionListener(e -> {  StrategyPanel.defaultSettings = new NodeFilter();
                                              showSaveDialog();
                                           });
         final JMenuItem fullItem = new JMenuItem(FrequencyCounter.unshift8(new char[]{}));
         // Changes the shared StrategyPanel.fullSettings in place: exclusions, enabled = false and
         // preflop = true. The preview then runs over the whole tree from the root.
         fullItem.addActionListener(e -> {   if(StrategyPanel.rootNode != null)
                                             {  StrategyPanel.fullSettings.exclusions = new ArrayList(StrategyPanel.instance.selectedFilters);
                                                if(StrategyPanel.instance.actionBox.isSelected() && StrategyPanel.instance.action.getValue() > 0)
                                                   StrategyPanel.fullSettings.exclusions.add(StrategyPanel.instance.action);
                                                StrategyPanel.fullSettings.enabled = false;
                                                StrategyPanel.fullSettings.preflop = true;
                                                showPreview(StrategyPanel.rootNode, StrategyPanel.fullSettings);
                                             }
                                          });
         final JMenuItem enabledItem = new JMenuItem(FrequencyCounter.unshift9(new char[]{}));
         // Same as the item above, except that it sets enabled = true and leaves preflop as
         // fullSettings already holds it.
         enabledItem.addActionListener(e -> {  if(StrategyPanel.rootNode != null)
                                          {  StrategyPanel.fullSettings.exclusions = new ArrayList(StrategyPanel.instance.selectedFilters);
                                             if(StrategyPanel.instance.actionBox.isSelected() && StrategyPanel.instance.action.getValue() > 0)
                                                StrategyPanel.fullSettings.exclusions.add(StrategyPanel.instance.action);
                                             StrategyPanel.fullSettings.enabled = true;
                                             showPreview(StrategyPanel.rootNode, StrategyPanel.fullSettings);
                                          }
                                       });
         JMenuItem selectionItem = new JMenuItem(FrequencyCounter.unshift10(new char[]{}));
         selectionItem.addActionListener(new SelectionActionListener(this));
         presetItem.add(selectionItem);
         presetItem.add(fullItem);
         presetItem.add(enabledItem);
         presetItem.addSeparator();
         presetItem.add(newFilterItem);
         final AppDirectory folder = new AppDirectory(FrequencyCounter.unshift11(new char[]{}));
         // The refresher receives the preset items, the folder and the load menu, so the menus can
         // be rebuilt each time the popup opens.
         popup.addPopupMenuListener(new PopupMenuRefresher(this, presetItem, selectionItem, fullItem, enabledItem, newFilterItem, folder, loadItem));

         popup.add(presetItem);
         JMenuItem previewItem = new JMenuItem(FrequencyCounter.unshift12(new char[]{}));
         previewItem.addActionListener(new CurrentActionListener(this));
         popup.add(previewItem);
         popup.add(resetItem);
         popup.add(appendItem);
         JMenuItem expandItem = new JMenuItem(FrequencyCounter.unshift13(new char[]{}));
         // Expanding and collapsing are queued on the event thread so they run after the menu
         // action has finished. They work from StrategyPanel.rootNode, not from this tree's model
         // root.
         expandItem.addActionListener(e -> EventQueue.invokeLater(() -> setExpanded(StrategyPanel.rootNode, true)));
         JMenuItem collapseItem = new JMenuItem(FrequencyCounter.unshift14(new char[]{}));
         collapseItem.addActionListener(e -> EventQueue.invokeLater(() -> setExpanded(StrategyPanel.rootNode, false)));
         popup.add(expandItem);
         popup.add(collapseItem);

         final TreePopupMouseAdapter listener = new TreePopupMouseAdapter(this, popup);
         setCellRenderer(StrategyPanel.treeRenderer);
         addTreeSelectionListener(StrategyPanel.selectionListener);
         addMouseListener(listener);
         setUI(new StateTreeUI(this));
         addKeyListener(new KeyShortcutListener(this));

         // Clears JTree's default key bindings for both focus conditions, so keys reach only
         // KeyShortcutListener and do not also trigger the built-in tree navigation.
         getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).clear();
         getInputMap()                                             .clear();
      }

      /**
       * Resets every node that the last preview collected, then empties the list. After that,
       * apply becomes the only live button, so the same filter can be shown again.
       */
      private synchronized void commitPreview()
      {  for(Labels node : (ArrayList<Labels>) previewNodes)
            node.reset();
         previewNodes.clear();
         applyButton.setEnabled(true);
         commitButton.setEnabled(false);
      }

      /**
       * Runs showPreview again with the stored target and filter, and does nothing if no preview
       * has run yet. Because showPreview enables commit, this ends with commit on and apply off.
       */
      private synchronized void applyPreview()
      {  if(previewTarget != null && previewState != null)
            showPreview(previewTarget, previewState);
         applyButton.setEnabled(false);
      }

      /**
       * Each Bid value goes to root.applyAction. A value of -1 stands for whatever Bid.decide
       * picks for the root state. The panel's own action is applied last when its box is ticked
       * and its value is positive.
       */
      public static void applyEdits(final Labels root, final ArrayList exclusions)
      {  for(Bid edit : (ArrayList<Bid>) exclusions)
         {  if(edit.getValue() == -1)
               root.applyAction(Bid.decide(root.state).getValue(), false);
            else
               root.applyAction(edit.getValue(), false);
         }
         if(StrategyPanel.instance.actionBox.isSelected() && StrategyPanel.instance.action.getValue() > 0)
            root.applyAction(StrategyPanel.instance.action.getValue(), false);
      }

      public static void removeNode(final Labels target)
      {  target.reset();
      }

      /**
       * Replaces, rather than adds to, the previous set of matches. It keeps a NodeFilter built
       * from filter instead of filter itself, so later changes to the shared settings object are
       * not replayed by applyPreview.
       */
      void showPreview(Labels target, NodeFilter filter)
      {  previewNodes.clear();
         target.collectMatches(filter, previewNodes);
         previewState = new NodeFilter(filter);
         previewTarget = target;
         commitButton.setEnabled(true);
         applyButton.setEnabled(false);
      }

      /**
       * The dialog is non-modal and edits StrategyPanel.defaultSettings through the options panel.
       * Preview and Cancel close it, while a save leaves it open.
       */
      private void showSaveDialog()
      {  if(StrategyPanel.rootNode != null)
         {  final JDialog dialog = new JDialog(StrategyPanel.frame, false);
            final JPanel panel = new JPanel();
            panel.setLayout(new BorderLayout());

            final JPanel builder = StrategyPanel.buildOptionsPanel(dialog, new JPanel(), StrategyPanel.defaultSettings, true);
            panel.add(builder, BorderLayout.CENTER);

            final JButton prevButton = new JButton(FrequencyCounter.unshift15(new char[]{}));
            prevButton.addActionListener(e -> {  showPreview(StrategyPanel.rootNode, StrategyPanel.defaultSettings);
                                                 dialog.setVisible(false);
                                                 dialog.dispose();
                                              });
            final JButton cancelButton = new JButton(FrequencyCounter.unshift16(new char[]{}));
            cancelButton.addActionListener(e -> {  dialog.setVisible(false);
                                                   dialog.dispose();
                                                });
            final JButton okButton = new JButton(FrequencyCounter.unshift17(new char[]{}));
            // A cancelled name prompt returns null and nothing is saved. A failed save prints the
            // stack trace and shows a message, without closing the dialog.
            okButton.addActionListener(e -> {  final String filename = JOptionPane.showInputDialog(null, FrequencyCounter.unshift18(new char[0]), "Save as", JOptionPane.PLAIN_MESSAGE);
                                               if(filename != null)
                                               {  try
                                                  {  AppDirectory dir = new AppDirectory(FrequencyCounter.unshift24(new char[]{}));
                                                     HoldemEquity.saveObjectAt(dir, filename, StrategyPanel.defaultSettings.toProperties());
                                                  }
                                                  catch (final Exception ex)
                                                     {  ex.printStackTrace();
                                                        JOptionPane.showMessageDialog(StrategyPanel.frame, StringTable.saveFailedMessage(new char[0]));
                                                     }
                                              }  });
            builder.setBorder(new EmptyBorder(0, 0, 18, 0));
            final JPanel buttonPanel = new JPanel();
            buttonPanel.add(prevButton);
            buttonPanel.add(cancelButton);
            buttonPanel.add(okButton);
            panel.add(buttonPanel, BorderLayout.SOUTH);

            dialog.setContentPane(panel);
            dialog.pack();
            dialog.setVisible(true);
         }
      }

      /**
       * Mirrors the folder structure in the menu: each directory becomes a submenu, filled by
       * recursion, and each file becomes an item. folder must be an existing directory, because
       * File.listFiles returns null otherwise.
       */
      void buildFileMenu(JMenu menu, final File folder)
      {  for(final File child : folder.listFiles())
         {  if(child.isDirectory())
            {  final JMenu subMenu = new JMenu(child.getName());
               menu.add(subMenu);
               buildFileMenu(subMenu, child);
            }
            else
            {  final JMenuItem item = new JMenuItem(child.getName());
               menu.add(item);
               // Loads the file as Properties into the shared defaultSettings, then opens the same
               // dialog used for new filters so the loaded settings can be previewed or saved
               // again.
               item.addActionListener( f -> {   StrategyPanel.defaultSettings = NodeFilter.fromProperties((Properties) HoldemEquity.loadObjectFile(child));
                                                showSaveDialog();
                                            });
         }  }
      }

      /**
       * These three accessors assume the model root is a Labels node.
       */
      public final GameState getRootState() { return ((Labels) getModel().getRoot()).state; }
      public final int getRootPhase()       { return ((Labels) getModel().getRoot()).state.phase; }
      public final int getRootPlayerCount() { return ((Labels) getModel().getRoot()).state.playerCount; }

      /**
       * Needs the model to be a DefaultTreeModel.
       */
      public final void reloadModel() { ((DefaultTreeModel) getModel()).reload(); }

      /**
       * Removes the expansion listeners while every subtree is expanded or collapsed, so they are
       * not called once per node. They are added back before the top node is collapsed and, if
       * expand is set, expanded again. Collapsing first means that expandPath really changes the
       * state, so the restored listeners hear about the top node.
       */
      private void setExpanded(final Labels node, final boolean expand)
      {  final TreeExpansionListener[] listeners = getTreeExpansionListeners();
         for(TreeExpansionListener l : listeners)
            removeTreeExpansionListener(l);

         final TreePath path = new TreePath(node.getPath());
         expandAll(this, path, expand);

         for(TreeExpansionListener l : listeners)
            addTreeExpansionListener(l);

         collapsePath(path);
         if(expand)
            expandPath(path);
      }

      /**
       * Leaves are skipped because JTree cannot expand them. A parent is expanded before its
       * children, and the method recurses only into children that have children of their own.
       */
      private static void expandAll(final JTree tree, final TreePath parent, final boolean expand)
      {  final TreeModel model = tree.getModel();
         final Object node = parent.getLastPathComponent();
         final int childCount = model.getChildCount(node);

         if(childCount == 0)
            return;

         if(expand)
            tree.expandPath(parent);
         else
            tree.collapsePath(parent);

         for(int i = 0; i < childCount; i++)
         {  final Object child = model.getChild(node, i);
            if(model.getChildCount(child) > 0)
               expandAll(tree, new ValuedTreePath(parent, child), expand);
         }
      }

      /**
       * BufferedReader.read returns a single 16-bit char, so two chars make one int. For example,
       * chars 1 and 5 give (1 << 16) | 5 = 65541. Both reads return -1 at end of input.
       */
      private static int readInt(final BufferedReader is) throws IOException
      {  final int a = is.read();
         final int b = is.read();
         return (a << 16) | b;
      }

      @SneakyThrows
      public final void writeTo(final DataOutputStream os, final boolean appendStats)
      {  final Labels root = (Labels) getModel().getRoot();
         os.writeLong(33486L);
         os.writeInt(root.state.playerCount);
         os.writeInt(root.state.turn);
         os.writeInt(root.state.phase);
         // Stacks are written only when phase is 0, and readers expect them only in that case.
         if(root.state.phase == 0)
            for(int i = 0; i < root.state.playerCount; i++)
               os.writeInt(root.state.chips[i]);
         os.writeInt(root.state.baseChips[0]);
         for(int i = 0; i < root.state.playerCount; i++)
            os.writeInt(root.state.limits[i]);
         writeNode(os, root);
         os.writeBoolean(appendStats);
         // Each weight is scaled to an int using Integer.MAX_VALUE, and readTree reverses this.
         // For example, 0.5 is written as 1073741824 and read back as about 0.5000000002.
         if(appendStats)
            for(int i = 0; i < root.state.playerCount; i++)
            {  final double[] stats = StrategyPanel.getStats(i).weights;
               for(int idx = 0; idx < stats.length; idx++)
                  os.writeInt((int)Math.round(stats[idx] * Integer.MAX_VALUE));
            }
      }

      /**
       * Depth-first, with each node before its children. The root is written without an action
       * because the reader reads the root's child count directly. The value written after the
       * action, indexes.length, is the one readNodes uses as the count of children to read, and
       * each value is written as a 16-bit char.
       */
      private void writeNode(final DataOutputStream os, final Labels node) throws IOException
      {  final Enumeration enumeration = node.children();
         if(node.action >= 0)
            os.writeChar(node.action);
         os.writeChar(node.indexes.length);
         while(enumeration.hasMoreElements())
            writeNode(os, (Labels) enumeration.nextElement());
      }

      /**
       * A path that passes the name check and is not a directory is opened as a zip, using UTF-16
       * for entry names. Its tree entry is read and then closed, and any failure gives null. Any
       * other path is treated as a directory and a fixed file name inside it is read.
       */
      public static GameState loadState(final File location)
      {  if(location.getName().endsWith(FrequencyCounter.unshift19(new char[]{})) && !location.isDirectory())
         {  try
            {  final ZipFile zip = new ZipFile(location, StandardCharsets.UTF_16);
               try { return readStateStream(zip.getInputStream(zip.getEntry(StringTable.treeEntryName(new char[]{})))); }
               finally { zip.close(); }
            }
            catch (final Exception ex)
               { ex.printStackTrace(); }
            return null;
         }
         return readStateFile(new File(location, FrequencyCounter.unshift21(new char[]{})));
      }

      @SneakyThrows
      private static StateTree readTree(final DataInputStream is, final Charset charset)
      {  is.mark(10);
         if(is.readLong() != 33486L)  // no binary marker: the text format
         {  is.reset();
            final BufferedReader br = new BufferedReader(new InputStreamReader(is, charset));
            try { return readTreeText(br); }
            finally { br.close(); }
         }
         final int playerCount = is.readInt();
         final int turn   = is.readInt();
         final int phase  = is.readInt();
         int[] chips = null;
         if(phase == 0)
         {  chips = new int[playerCount];
            for(int i = 0; i < playerCount; i++)
               chips[i] = is.readInt();
         }
         final int baseChip = is.readInt();
         // Turn is only passed to the constructor that takes stacks, so for other phases the value
         // read is dropped.
         final GameState state = (chips == null) ? new GameState(playerCount, phase, baseChip)
                                                 : new GameState(chips, playerCount, phase, baseChip, turn);
         for(int i = 0; i < state.playerCount; i++)
            state.limits[i] = is.readInt();
         // Clears the shared Labels cache before the new nodes are built.
         Labels.nodeCache.clear();
         final Labels root = new Labels(state);
         final StateTree tree = new StateTree(root);
         final DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
         // The root's child count comes right after the limits, with no action before it, matching
         // writeNode.
         readNodes(model, is, root, (int) is.readChar());
         StrategyPanel.initStats(playerCount, phase);
         // The number of weights read per player depends on StrategyPanel's current mode, not on
         // any count stored in the stream.
         final int limit = (StrategyPanel.isSpecialCurrent() ? 1326 : 270725);
         if(is.readBoolean())
            for(int i = 0; i < playerCount; i++)
               for(int idx = 0; idx < limit; idx++)
                  StrategyPanel.getStats(i).weights[idx] = is.readInt() / (double)Integer.MAX_VALUE;
         model.reload();
         return tree;
      }

      @SneakyThrows
      private static GameState readState(final DataInputStream is, final Charset charset)
      {  is.mark(10);
         if(is.readLong() != 33486L)  // no binary marker: the text format
         {  is.reset();
            final BufferedReader br = new BufferedReader(new InputStreamReader(is, charset));
            try { return readStateText(br); }
            finally { br.close(); }
         }
         final int playerCount = is.readInt();
         final int turn   = is.readInt();
         final int phase  = is.readInt();
         int[] chips = null;
         if(phase == 0)
         {  chips = new int[playerCount];
            for(int i = 0; i < playerCount; i++)
               chips[i] = is.readInt();
         }
         final int baseChip  = is.readInt();
         final GameState state = chips == null ? new GameState(playerCount, phase, baseChip)
                                               : new GameState(chips, playerCount, phase, baseChip, turn);
         for(int i = 0; i < state.playerCount; i++)
            state.limits[i] = is.readInt();
         return state;
      }

      private static GameState readStateText(final BufferedReader is) throws IOException
      {  int version = 0;
         // Each text value is one 16-bit char. A first value above 120 is a version marker: 33482
         // to 33485 map to versions 2 to 5, and any other value above 120 means version 1. In each
         // case the player count follows the marker.
         int playerCount = is.read();
         if(playerCount > 120)  // a version marker precedes the count
         {  version = 1;
            if(playerCount == 33482)
               version = 2;
            else if(playerCount == 33483)
               version = 3;
            else if(playerCount == 33484)
               version = 4;
            else if(playerCount == 33485)
               version = 5;
            playerCount = is.read();
         }
         int turn = -1;
         if(version >= 5)
            turn = is.read();
         final int phase  = is.read();
         int[] chips = null;
         // Stacks exist only from version 3, and version 4 stores each one in two chars. Zero
         // stacks are dropped, the rest are sorted in ascending order and each is divided by 100.
         // For example, stacks of 5000, 0 and 2000 give chips {20, 50}.
         if(phase == 0 && version >= 3)
         {  final ArrayList stacks = new ArrayList();
            for(int i = 0; i < playerCount; i++)
            {  final int next = (version >= 4) ? readInt(is) : is.read();
               if(next > 0)
                  stacks.add(next);
            }
            Collections.sort(stacks);
            chips = new int[stacks.size()];
            for(int i = 0; i < chips.length; i++)
               chips[i] = ((Integer)stacks.get(i)).intValue() / 100;
         }
         // Version 0 stores the base in thousands, so it is multiplied by 1000, while later
         // versions store the full value. Limits are always stored in thousands.
         final int baseChip = (version >= 2) ? readInt(is) : is.read();
         final GameState state = (chips == null) ? new GameState(playerCount, phase, baseChip * ((version >= 1) ? 1 : 1000))
                                                 : new GameState(chips, playerCount, phase, baseChip * ((version >= 1) ? 1 : 1000), turn, (byte) 0);
         for(int i = 0; i < state.playerCount; i++)
            state.limits[i] = is.read() * 1000;
         return state;
      }

      private static StateTree readTreeText(final BufferedReader is) throws IOException
      {  int version = 0;
         int playerCount = is.read();
         if(playerCount > 120)  // a version marker precedes the count
         {  version = 1;
            if(playerCount == 33482)
               version = 2;
            else if(playerCount == 33483)
               version = 3;
            else if(playerCount == 33484)
               version = 4;
            else if(playerCount == 33485)
               version = 5;
            playerCount = is.read();
         }
         System.lineSeparator();
         int turn = -1;
         if(version >= 5)
            turn = is.read();
         final int phase = is.read();
         int[] chips = null;
         // Unlike readStateText, this keeps zero stacks and does not sort. With three or more
         // players, the first stack is moved to the end. For example, 9000, 1000 and 2000 give
         // chips {10, 20, 90}.
         if(phase == 0 && version >= 3)
         {  final ArrayList stacks = new ArrayList();
            for(int i = 0; i < playerCount; i++)
            {  final int next = (version >= 4) ? readInt(is) : is.read();
               stacks.add(next);
            }
            if(playerCount > 2)  // move the first entry to the end
            {  final int big = (Integer) stacks.get(0);
               stacks.remove(0);
               stacks.add(big);
            }
            chips = new int[stacks.size()];
            for(int i = 0; i < chips.length; i++)
               chips[i] = ((Integer)stacks.get(i)).intValue() / 100;
         }
         final int baseChip = (version >= 2) ? readInt(is) : is.read();
         final GameState state = (chips == null) ? new GameState(playerCount, phase, baseChip * ((version >= 1) ? 1 : 1000))
                                                 : new GameState(chips, playerCount, phase, baseChip * ((version >= 1) ? 1 : 1000), turn, (byte) 0);
         for(int i = 0; i < state.playerCount; i++)
            state.limits[i] = is.read() * 1000;
         Labels.nodeCache.clear();
         final Labels root = new Labels(state);
         final StateTree tree = new StateTree(root);
         final DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
         readNodesText(model, is, root, is.read());
         StrategyPanel.initStats(playerCount, phase);
         final int limit = (StrategyPanel.isSpecialCurrent() ? 1326 : 270725);
         // Weights are single chars scaled by 65535, so 65535 is read as 1.0. Input that ends
         // early stops all players' loops and leaves the remaining weights at the values initStats
         // gave them.
         stats:  // stops reading at the end of input
         for(int i = 0; i < playerCount; i++)
         {  for(int idx = 0; idx < limit; idx++)
            {  final int next = is.read();
               if(next < 0)
               {  System.lineSeparator();
                  break stats;
               }
               StrategyPanel.getStats(i).weights[idx] = next / 65535.0;
         }  }
         model.reload();
         return tree;
      }

      /**
       * Reads each child's action and child count, then recurses before inserting it. This
       * prepends the action to the parent's indexes, so actions read in the order 3 then 7 end up
       * ordered 7, 3 ahead of whatever indexes held before. clearChildren runs first so the parent
       * holds only the nodes read from the stream.
       */
      private static void readNodesText(final DefaultTreeModel model, final BufferedReader is, Labels parent, final int numChildren) throws IOException
      {  int i;
         parent.clearChildren();
         for (i = 0; i < numChildren; i++)
         {  final int action = is.read();
            final Labels child = new Labels(parent, action, false);
            final int children = is.read();
            readNodesText(model, is, child, children);
            final int[] indexes = new int[parent.indexes.length + 1];
            indexes[0] = action;
            for(int j = 0; j < parent.indexes.length; j++)
               indexes[j + 1] = parent.indexes[j];
            parent.indexes = indexes;
            model.insertNodeInto(child, parent, i);
      }  }

      /**
       * Binary form of readNodesText. Both the action and the child count are 16-bit chars, so
       * each is between 0 and 65535.
       */
      private static void readNodes(final DefaultTreeModel model, final DataInputStream is, Labels parent, final int numChildren) throws IOException
      {  int i;
         parent.clearChildren();
         for (i = 0; i < numChildren; i++)
         {  final char action = is.readChar();
            final Labels child = new Labels(parent, action, false);
            final int children = is.readChar();
            readNodes(model, is, child, children);
            final int[] indexes = new int[parent.indexes.length + 1];
            indexes[0] = action;
            for(int j = 0; j < parent.indexes.length; j++)
               indexes[j + 1] = parent.indexes[j];
            parent.indexes = indexes;
            model.insertNodeInto(child, parent, i);
         }
      }

      /**
       * Any failure, including a missing file, returns null and prints nothing.
       */
      public static GameState readStateFile(final File location)
      {  try
         {  final DataInputStream fis = new DataInputStream(new BufferedInputStream(new FileInputStream(location)));
            try { return readState(fis, StandardCharsets.UTF_8); }
            finally { fis.close(); }
         }
         catch (Exception ex) {}
         return null;
      }

      /**
       * Returns null on any failure. The stream is closed by the time this returns.
       */
      public static StateTree loadTreeStream(final InputStream in)
      {  try
         {  final DataInputStream zis = new DataInputStream(new BufferedInputStream(in));
            try { return readTree(zis, StandardCharsets.UTF_16); }
            finally { zis.close(); }
         }
         catch (final Exception ex) { return null; }
      }

      /**
       * Unlike readStateFile, a failure prints its stack trace before returning null.
       */
      public static StateTree loadTreeFile(final File location)
      {  try
         {  final DataInputStream fis = new DataInputStream(new BufferedInputStream(new FileInputStream(location)));
            try { return readTree(fis, StandardCharsets.UTF_8); }
            finally { fis.close(); }
         }
         catch (Exception ex)
            { ex.printStackTrace(); }
         return null;
      }

      /**
       * On failure, the stack trace is written to a fixed file instead of the console. If that
       * file cannot be created, the error is dropped.
       */
      private static GameState readStateStream(final InputStream in)
      {  try
         {  final DataInputStream zis = new DataInputStream(new BufferedInputStream(in));
            try { return readState(zis, StandardCharsets.UTF_16); }
            finally { zis.close(); }
         }
         catch (final Exception ex)
         {  final File err = new File(FrequencyCounter.unshift22(new char[]{}));
            try (PrintStream out = new PrintStream(err)) { ex.printStackTrace(out); }
            catch (FileNotFoundException ignored) {}
            return null;
         }
      }

      /**
       * Holds the nodes found by the last showPreview, which commitPreview resets. previewTarget
       * and previewState let applyPreview run that preview again.
       */
      ArrayList previewNodes = new ArrayList();
      Labels previewTarget;
      NodeFilter previewState;
      JButton commitButton = new JButton(FrequencyCounter.unshift1(new char[]{}));
      JButton applyButton;
   }
