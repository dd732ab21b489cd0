/*
 * On a double-click with a selection, asks the owner panel to enter the selected entry. navigateTo
 * ignores entries without strategy files.
 */
package app.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class FileDoubleClickListener extends MouseAdapter {
   private FileBrowserPanel owner;

   FileDoubleClickListener(FileBrowserPanel panel) {
      this.owner = panel;
   }

   @Override
   public final void mouseClicked(MouseEvent event) {
      if (event.getClickCount() == 2 && this.owner.fileList.getSelectedValue() != null) {
         this.owner.navigateTo(((FileListItem)this.owner.fileList.getSelectedValue()).file);
      }

   }
}
