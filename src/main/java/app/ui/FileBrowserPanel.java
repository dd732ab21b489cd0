/*
 * Lists a directory in a single-selection JList with an Up button. Double-clicking enters entries
 * for which MainTabs.containsStrategyFiles is true, and the cache directory acts as the top level.
 * bindTable must be called to connect selection to loading: picking any other entry loads its
 * stats into a table and its state and cards into a gauge. Every cell is drawn with the shared
 * previewLabel through FileListCellRenderer. sortFiles puts strategy-holding entries first.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Image;
import java.io.File;
import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.filechooser.FileSystemView;
import javax.swing.table.DefaultTableModel;

final class FileBrowserPanel extends JPanel {
   /**
    * The single label that FileListCellRenderer reconfigures and returns for every cell.
    */
   JLabel previewLabel;
   private JButton upButton;
   JList fileList;
   private File dir;
   /**
    * Both icons are static and shared by all panels. They are created once, on the first
    * construction that gets a system icon.
    */
   static Icon fileIcon;
   static Icon dirIcon;

   public FileBrowserPanel(File startDir) {
      super(new BorderLayout());
      this.previewLabel = new JLabel(FrequencyCounter.unshift1(new char[0]));
      this.dir = startDir;
      // startDir must list successfully, because sortFiles sorts the array returned by listFiles()
      // directly.
      this.fileList = new JList(FileListItem.toItems(sortFiles(startDir.listFiles()), FrequencyCounter.unshift3(new char[0])));
      // dirIcon is the system icon of the cache directory. fileIcon is the small logo scaled to
      // one pixel less in each dimension. If the system returns no icon, both stay unset and the
      // next construction tries again.
      if (dirIcon == null && (dirIcon = FileSystemView.getFileSystemView().getSystemIcon(SolverEngine.getCacheDir())) != null) {
         fileIcon = new ImageIcon(ImageAssets.smallLogo.getScaledInstance(dirIcon.getIconWidth() - 1, dirIcon.getIconHeight() - 1, Image.SCALE_SMOOTH));
      }

      this.previewLabel.setOpaque(true);
      this.fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      this.fileList.setCellRenderer(new FileListCellRenderer(this));
      this.upButton = new JButton(FrequencyCounter.unshift4(new char[0]));
      // navigateTo enables the Up button once it moves below the cache directory and disables it
      // again at the cache directory.
      this.upButton.setEnabled(false);
      FileDoubleClickListener doubleClickListener = new FileDoubleClickListener(this);
      this.fileList.addMouseListener(doubleClickListener);
      this.add(this.fileList);
      JPanel buttonPanel = new JPanel();
      // The parent is null at a filesystem root, and navigateTo ignores null.
      this.upButton.addActionListener((event) -> {
         this.navigateTo(this.dir.getParentFile());
      });
      buttonPanel.add(this.upButton);
      this.add(buttonPanel, "North");
   }

   /**
    * Entries for which containsStrategyFiles is true are skipped here, since double-click handles
    * them. The stats table is built from the gauge's current model before setModel replaces it, so
    * these two lines must keep their order. The loading runs in the listener, and only the table
    * and gauge refresh is deferred with invokeLater.
    */
   public final void bindTable(GaugePanel gauge, JTable table) {
      this.fileList.addListSelectionListener((event) -> {
         File file;
         if ((file = this.selectedFile()) != null) {
            if (!MainTabs.containsStrategyFiles(file)) {
               DefaultTableModel model = MainTabs.buildStatsTable(file, gauge.getModel());
               gauge.setModel(StateTree.loadState(file));
               gauge.cards = MainTabs.loadCards(file);
               EventQueue.invokeLater(() -> {
                  table.setModel(model);
                  table.repaint();
                  table.revalidate();
                  table.getParent().invalidate();
                  gauge.repaint();
                  gauge.revalidate();
               });
            }
         }
      });
   }

   /**
    * True for any directory, or for a name ending in the suffix from unshift5. The renderer uses
    * this to choose fileIcon.
    */
   public static boolean isBrowsable(File file) {
      if (file.isDirectory()) {
         return true;
      } else if (file.getName().endsWith(FrequencyCounter.unshift5(new char[0]))) {
         return true;
      } else {
         return false;
      }
   }

   public final File selectedFile() {
      FileListItem item;
      return (item = (FileListItem)this.fileList.getSelectedValue()) == null ? null : item.file;
   }

   /**
    * Sorts the array in place and returns the same array. Strategy-holding entries come before the
    * rest. Within each group, entries are ordered by case-sensitive String.compareTo on names.
    */
   private static File[] sortFiles(File[] files) {
      Arrays.sort(files, (first, second) -> {
         boolean firstHasStrategies = MainTabs.containsStrategyFiles(first);
         boolean secondHasStrategies = MainTabs.containsStrategyFiles(second);
         if (firstHasStrategies && !secondHasStrategies) {
            return -1;
         } else if (secondHasStrategies && !firstHasStrategies) {
            return 1;
         } else {
            return first.getName().compareTo(second.getName());
         }
      });
      return files;
   }

   /**
    * Ignores null targets and targets without strategy files. The cache directory gets a different
    * suffix filter and a disabled Up button, and any other directory enables Up.
    */
   final void navigateTo(File target) {
      if (target != null && MainTabs.containsStrategyFiles(target)) {
         this.dir = target;
         if (!target.getPath().equals(SolverEngine.getCacheDir().getPath())) {
            this.upButton.setEnabled(true);
            this.fileList.setListData(FileListItem.toItems(sortFiles(target.listFiles()), FrequencyCounter.unshift6(new char[0])));
         } else {
            this.upButton.setEnabled(false);
            this.fileList.setListData(FileListItem.toItems(sortFiles(target.listFiles()), FrequencyCounter.unshift7(new char[0])));
         }
      }

   }
}
