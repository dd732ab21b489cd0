/*
 * Lets a RangeGrid accept dropped or pasted files. canImport accepts any transfer that offers the
 * Java file-list flavor, and importData reads each file's lines into the grid in list order, then
 * refreshes the grid once.
 */
package app.ui;

import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.TransferHandler;

final class RangeGridDropHandler extends TransferHandler {
    private RangeGrid target;

    public RangeGridDropHandler(final RangeGrid target) {
        this.target = target;
    }

    @Override
    public final boolean canImport(final TransferSupport transferSupport) {
        final DataFlavor[] array;
        final int length = (array = transferSupport.getDataFlavors()).length;
        int i = 0;
        int found = 0;
        while (i < length) {
            final DataFlavor dataFlavor;
            if ((dataFlavor = array[i]).isFlavorJavaFileListType()) {
                found = 1;
                break;
            }
            ++i;
        }
        return found != 0;
    }

    @Override
    public final boolean importData(final TransferSupport transferSupport) {
        if (!this.canImport(transferSupport)) {
            return false;
        }
        final List list;
        try {
            list = (List) transferSupport.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
        }
        catch (Exception ex) {
            return false;
        }
        for (final File file : (List<File>) list) {
            try {
                final List lines = Files.readAllLines(file.toPath());
                this.target.loadRangeText(lines);
            }
            catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
        this.target.refresh();
        return true;
    }
}
