/*
 * Drives a RangeEditor the way a user would and checks the weights of its HandRange and the totals
 * on its status label. Input comes from mouse presses, drags and releases on the 13x13 grid, a
 * slider that sets the weight for later clicks, pasted range text and a dropped file. The mouse
 * helper calls the grid's listener methods directly, so no real mouse or visible window is needed.
 * The status helper flushes the event queue before it reads the label. The second test builds the
 * editor from preset ranges and switches between them with its combo box.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.Test;

class RangeEditorTest {

    // cell (row, column) of the 13x13 grid: above the diagonal suited, below offsuit, A first
    private static CardButton cell(RangeEditor editor, int row, int column) {
        // Components are laid out row by row, 13 per row: (0, 1) is component 1, the AKs cell, and
        // (1, 0) is component 13, the AKo cell.
        return (CardButton) editor.grid.getComponent(row * 13 + column);
    }

    private static void mouse(RangeEditor editor, CardButton cell, int id) {
        // Every event has button 1 held, is one click and sits 5 pixels into the cell; the grid's
        // handlers receive it directly instead of through dispatch.
        MouseEvent event = new MouseEvent(cell, id, 0, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1);
        // Only the pressed and entered ids are told apart; any other id is handled as a release.
        if (id == MouseEvent.MOUSE_PRESSED)
            editor.grid.mousePressed(event);
        else if (id == MouseEvent.MOUSE_ENTERED)
            editor.grid.mouseEntered(event);
        else
            editor.grid.mouseReleased(event);
    }

    private static String status(RangeEditor editor) throws Exception {
        // An empty task passed through invokeAndWait returns only after every event queued before
        // it has run, so the label shows updates posted to the event thread.
        SwingUtilities.invokeAndWait(() -> { });
        return editor.statusLabel.getText();
    }

    @Test
    void editorSetsCombosFromClicksSliderPasteAndDrop() throws Exception {
        RangeEditor editor = new RangeEditor(true);
        // press on AKs, drag over AQs, release
        mouse(editor, cell(editor, 0, 1), MouseEvent.MOUSE_PRESSED);
        mouse(editor, cell(editor, 0, 2), MouseEvent.MOUSE_ENTERED);
        mouse(editor, cell(editor, 0, 2), MouseEvent.MOUSE_RELEASED);
        HandRange range = editor.grid.getRange();
        // Setting the AKs cell covers each suited AK combo, so AsKs is set while the offsuit AsKh
        // stays at 0.
        assertEquals(1.0, range.weights[HandRange.parse("AsKs")]);
        assertEquals(1.0, range.weights[HandRange.parse("AdQd")]);
        assertEquals(0.0, range.weights[HandRange.parse("AsKh")]);
        // Four AKs combos plus four AQs combos make 8, and 8 / 1326 is 0.60%, shown as 0.6%.
        assertTrue(status(editor).endsWith("8.0 (0.6%)"), status(editor));
        // slider to 50, then a pair and an offsuit cell
        JSlider slider = (JSlider) ((javax.swing.JPanel) editor.getComponent(2)).getComponent(0);
        slider.setValue(50);
        mouse(editor, cell(editor, 2, 2), MouseEvent.MOUSE_PRESSED);
        mouse(editor, cell(editor, 2, 2), MouseEvent.MOUSE_RELEASED);
        mouse(editor, cell(editor, 1, 0), MouseEvent.MOUSE_PRESSED);
        mouse(editor, cell(editor, 1, 0), MouseEvent.MOUSE_RELEASED);
        assertEquals(0.5, range.weights[HandRange.parse("QsQh")]);
        assertEquals(0.5, range.weights[HandRange.parse("KsAh")]);
        // 8 suited combos at 1, plus 6 QQ and 12 AKo combos at 0.5, make 8 + 3 + 6 = 17; 17 / 1326
        // is 1.28%, shown as 1.3%.
        assertTrue(status(editor).endsWith("17.0 (1.3%)"), status(editor));
        // a second click on a set cell clears it
        mouse(editor, cell(editor, 0, 1), MouseEvent.MOUSE_PRESSED);
        mouse(editor, cell(editor, 0, 1), MouseEvent.MOUSE_RELEASED);
        // Clearing the four AKs combos takes 17 down to 13.
        assertEquals(13.0, range.totalWeight());
        // at weight 0 a drag from an empty cell over AQs empties it, and its tint goes
        slider.setValue(0);
        mouse(editor, cell(editor, 0, 3), MouseEvent.MOUSE_PRESSED);
        mouse(editor, cell(editor, 0, 2), MouseEvent.MOUSE_ENTERED);
        mouse(editor, cell(editor, 0, 2), MouseEvent.MOUSE_RELEASED);
        // The drag starts on the empty AJs cell; at weight 0 it empties AQs, taking 13 down to 9.
        assertEquals(9.0, range.totalWeight());
        assertEquals(Color.WHITE, cell(editor, 0, 2).getBackground());

        // pasted text: range syntax, and code:weight lists
        editor.grid.loadRangeText(new ArrayList<>(List.of("QQ+,AxKx")));
        // Each load replaces the range rather than adding to it: QQ+ gives 18 combos and AxKx
        // gives the 4 suited AK combos, so the total is 22 and not 9 + 22. 22 / 1326 is 1.66%,
        // shown as 1.7%.
        assertTrue(status(editor).endsWith("22.0 (1.7%)"), status(editor));
        editor.grid.loadRangeText(new ArrayList<>(List.of("AsKs:0.5,TT")));
        // AsKs at 0.5 plus 6 TT combos gives 6.5, which is 0.49% of 1326.
        assertTrue(status(editor).endsWith("6.5 (0.5%)"), status(editor));
        // code and weight on alternate lines, with a blank line at the end
        editor.grid.loadRangeText(new ArrayList<>(List.of("AA", "1", "KK", "0.5", "")));
        // 6 AA combos at 1 plus 6 KK combos at 0.5 give 9; the trailing blank line adds nothing.
        assertTrue(status(editor).endsWith("9.0 (0.7%)"), status(editor));

        // a dropped range file
        File file = File.createTempFile("range", ".txt");
        file.deleteOnExit();
        // JJ-99 gives 18 pair combos and AxQy gives the 12 offsuit AQ combos, 30 in all, which is
        // 2.26% of 1326.
        Files.write(file.toPath(), List.of("JJ-99,AxQy"));
        // Offers only the Java file-list flavor and returns the temporary file, so importData
        // reads it the way it would read a dropped file.
        Transferable files = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] {DataFlavor.javaFileListFlavor}; }
            public boolean isDataFlavorSupported(DataFlavor flavor) { return flavor.isFlavorJavaFileListType(); }
            public Object getTransferData(DataFlavor flavor) { return Arrays.asList(file); }
        };
        assertTrue(editor.getTransferHandler().importData(new TransferHandler.TransferSupport(editor, files)));
        assertTrue(status(editor).endsWith("30.0 (2.3%)"), status(editor));
    }

    @Test
    void presetComboShowsEachRange() throws Exception {
        // Only the third preset has weight: 6 AA combos, which is 0.45% of 1326.
        HandRange[] presets = {new HandRange(), new HandRange(), new HandRange()};
        presets[2].addCode("AA", 1);
        RangeEditor editor = new RangeEditor(presets);
        // The preset combo box is the editor's last child.
        JComboBox box = (JComboBox) editor.getComponent(editor.getComponentCount() - 1);
        box.setSelectedIndex(2);
        // The grid must show the preset object itself, not an equal copy.
        assertSame(presets[2], editor.grid.getRange());
        assertTrue(status(editor).endsWith("6.0 (0.5%)"), status(editor));
        box.setSelectedIndex(1);
        assertSame(presets[1], editor.grid.getRange());
        box.setSelectedIndex(0);
    }
}
