/*
 * Draws every list cell with the owner's one shared previewLabel. It picks the icon by entry kind
 * and copies the list's selection colours. Because the label is reused, each call must set its
 * icon, text and both colours, or values from the previous cell would carry over.
 */
package app.ui;

import java.awt.Component;
import java.io.File;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

final class FileListCellRenderer extends DefaultListCellRenderer {
   private FileBrowserPanel owner;

   FileListCellRenderer(FileBrowserPanel panel) {
      this.owner = panel;
   }

   @Override
   public final Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focused) {
      File file;
      // Strategy-holding entries get dirIcon. Other browsable entries get fileIcon. Anything else
      // clears the icon.
      if (MainTabs.containsStrategyFiles(file = ((FileListItem)value).file)) {
         this.owner.previewLabel.setIcon(FileBrowserPanel.dirIcon);
      } else if (FileBrowserPanel.isBrowsable(file)) {
         this.owner.previewLabel.setIcon(FileBrowserPanel.fileIcon);
      } else {
         this.owner.previewLabel.setIcon(null);
      }

      this.owner.previewLabel.setText(((FileListItem)value).toString());
      // Background colours show because the owner panel made the label opaque.
      if (selected) {
         this.owner.previewLabel.setBackground(list.getSelectionBackground());
         this.owner.previewLabel.setForeground(list.getSelectionForeground());
      } else {
         this.owner.previewLabel.setBackground(list.getBackground());
         this.owner.previewLabel.setForeground(list.getForeground());
      }

      return this.owner.previewLabel;
   }
}
