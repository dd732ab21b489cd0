/*
 * Wraps a File for display in a JList and filters directory listings into items. Both factories
 * keep directories and names ending in the given suffix. toItems leaves shortName true, so the
 * full name is shown. toItemsWithExtension sets it false, so the name is cut at its last matching
 * character.
 */
package app.ui;

import java.io.File;
import java.util.ArrayList;

final class FileListItem {
   File file;
   private boolean shortName;

   private FileListItem(File file) {
      this.shortName = true;
      this.file = file;
   }

   @Override
   public final String toString() {
      if (this.shortName) {
         return this.file.getName();
      } else {
         // Everything from the last occurrence of the searched character onward is dropped. When
         // there is no occurrence, lastIndexOf returns −1 and the full name is kept.
         int dot = this.file.getName().lastIndexOf(46);
         return dot < 0 ? this.file.getName() : this.file.getName().substring(0, dot);
      }
   }

   public static FileListItem[] toItemsWithExtension(File[] files, String suffix, boolean flag) {
      // A null listing gives an empty array. toItems has no such check and needs a non-null array.
      if (files == null) {
         return new FileListItem[0];
      } else {
         ArrayList items = new ArrayList();

         for(int i = 0; i < files.length; ++i) {
            if (files[i].isDirectory() || files[i].getName().endsWith(suffix)) {
               FileListItem item;
               (item = new FileListItem(files[i])).shortName = false;
               items.add(item);
            }
         }

         return (FileListItem[])items.toArray(new FileListItem[items.size()]);
      }
   }

   public static FileListItem[] toItems(File[] files, String suffix) {
      ArrayList items = new ArrayList();

      for(int i = 0; i < files.length; ++i) {
         if (files[i].isDirectory() || files[i].getName().endsWith(suffix)) {
            items.add(new FileListItem(files[i]));
         }
      }

      return (FileListItem[])items.toArray(new FileListItem[items.size()]);
   }
}
