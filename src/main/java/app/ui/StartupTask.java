/*
 * Opens the main window and prints any Exception instead of letting it propagate.
 */
package app.ui;

final class StartupTask implements Runnable {
   @Override
   public final void run() {
      try {
         MainTabs.showWindow();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
