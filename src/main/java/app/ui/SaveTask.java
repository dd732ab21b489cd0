/*
 * Writes the solver's current state to a file as a ZIP archive whose entries are stored without
 * compression. The data comes from static state in SolverEngine, StrategyPanel, Settings, MainTabs
 * and NativeStore. The three fields only pick the target file, the branch used for the bulk solver
 * data, and whether Coordinator.resume is called at the end. Entries go out in a fixed order, and
 * some are written only for a given phase, mode sign, rake setting or round. A failure is printed
 * and shown in a dialog, and the save button icon and status text are reset after the attempt
 * either way.
 */
package app.ui;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.ZipEntry;

import javax.swing.JOptionPane;

final class SaveTask implements Runnable {
    private final File file;
    /**
     * The sign of mode picks the data layout: zero or above writes per-street compressed tables,
     * while a negative value writes the regret arrays, node values and extra-slot flags instead.
     */
    private final int mode;
    private final boolean reloadAfter;

    SaveTask(File file, int mode, boolean reloadAfter) {
        this.file = file;
        this.mode = mode;
        this.reloadAfter = reloadAfter;
    }

    @Override public final void run() {
        // An existing file is deleted so the stream starts empty. If the file is absent, its
        // parent directories are created so that the FileOutputStream can open the path.
        if (this.file.exists()) {
            this.file.delete();
        } else {
            this.file.getParentFile().mkdirs();
        }
        System.gc();
        try (FileOutputStream fos = new FileOutputStream(this.file)) {
            SafeZipWriter zos = new SafeZipWriter(fos, StandardCharsets.UTF_16);
            // Level 0 stores every entry uncompressed.
            zos.setLevel(0);
            zos.putNextEntry(new ZipEntry(StringTable.treeEntryName(new char[0])));
            try (DataOutputStream dos = new DataOutputStream(zos)) {
                StrategyPanel.instance.treeView.writeTo(dos, false);
            }
            zos.flush();
            if (SolverEngine.rootNode.phase > 1) {
                // Phase 2 gives 3 + 2 - 1 = 4 cards, and phase 3 gives 5. The first count entries
                // of selectedCards are copied, so that list must hold at least that many.
                int count = 3 + SolverEngine.rootNode.phase - 1;
                ArrayList<String> cards = new ArrayList<>();
                for (int i = 0; i < count; i++) cards.add((String) MainTabs.selectedCards.get(i));
                zos.putNextEntry(new ZipEntry(StringTable.cardsEntryName(new char[0])));
                HoldemEquity.writeObject(zos, cards);
            }
            if (this.mode >= 0) {
                // The flag set here records which layout this save used, true for tables and false
                // for regrets.
                StorageOptionsPanel.useSecondByDefault = true;
                // One entry per street runs from the root phase up to 3, each named with the table
                // prefix plus the street number. For example, phase 1 writes the entries for
                // streets 1, 2 and 3.
                for (int s = SolverEngine.rootNode.phase; s < 4; s++) {
                    zos.putNextEntry(new ZipEntry(StringTable.tableEntryPrefix(new char[0]) + s));
                    CompressedTable.write(zos, s);
                }
            } else {
                StorageOptionsPanel.useSecondByDefault = false;
                zos.putNextEntry(new ZipEntry(StringTable.strategyEntryName(new char[0])));
                ProgressOutputStream pos = new ProgressOutputStream(zos, "strategy", SolverEngine.memoryBytes);
                // The number of regret arrays is written first, through a progress-reporting
                // wrapper, so a reader knows how many indexed entries follow.
                HoldemEquity.writeObject(pos, SolverEngine.nodeRegrets.length);
                for (int i = 0; i < SolverEngine.nodeRegrets.length; i++) {
                    // Each array gets its own entry, named with the regrets prefix plus the index,
                    // and its own progress stream, which is closed when that array is done.
                    try (BufferedOutputStream bos = new ProgressOutputStream(zos, StringTable.strategyProgressLabel(new char[0]), SolverEngine.memoryBytes, false)) {
                        zos.putNextEntry(new ZipEntry(StringTable.regretsEntryPrefix(new char[0]) + i));
                        HoldemEquity.writeObject(bos, SolverEngine.nodeRegrets[i]);
                    }
                }
            }
            // Node values and extra-slot flags are written only in the negative-mode branch,
            // alongside the regrets.
            if (this.mode < 0) {
                zos.putNextEntry(new ZipEntry(StringTable.nodeValuesEntryName(new char[0])));
                HoldemEquity.writeObject(zos, SolverEngine.nodeValues);
                zos.putNextEntry(new ZipEntry(StringTable.extraSlotsEntryName(new char[0])));
                HoldemEquity.writeObject(zos, SolverEngine.hasExtraSlots);
            }
            zos.putNextEntry(new ZipEntry(StringTable.playerValuesEntryName(new char[0])));
            HoldemEquity.writeObject(zos, SolverEngine.playerValues);
            zos.putNextEntry(new ZipEntry(StringTable.playerKeysEntryName(new char[0])));
            HoldemEquity.writeObject(zos, SolverEngine.playerKeys);
            zos.putNextEntry(new ZipEntry(StringTable.minStreetEntryName(new char[0])));
            HoldemEquity.writeObject(zos, SolverEngine.minStreet);
            zos.putNextEntry(new ZipEntry(StringTable.precomputeDepthEntryName(new char[0])));
            HoldemEquity.writeObject(zos, SolverEngine.precomputeDepth);
            zos.putNextEntry(new ZipEntry(StringTable.solverModeEntryName(new char[0])));
            HoldemEquity.writeObject(zos, SolverEngine.solverMode);
            if (SolverEngine.treeSource != null) {
                zos.putNextEntry(new ZipEntry(StringTable.treeSourceEntryName(new char[0])));
                SolverEngine.treeSource.writeTo(zos);
            }
            zos.putNextEntry(new ZipEntry(StringTable.startCounterEntryName(new char[0])));
            HoldemEquity.writeObject(zos, SolverEngine.startCounter);
            zos.putNextEntry(new ZipEntry(StringTable.operationCountEntryName(new char[0])));
            HoldemEquity.writeObject(zos, SolverEngine.operationCount);
            zos.putNextEntry(new ZipEntry(StringTable.gameTypeEntryName(new char[0])));
            HoldemEquity.writeObject(zos, StrategyPanel.gameType);
            zos.putNextEntry(new ZipEntry(StringTable.iterationSeedEntryName(new char[0])));
            HoldemEquity.writeObject(zos, SolverEngine.iterationSeed);
            // These three entries appear only when rakeRate is positive. They hold rakeRate,
            // rakeCap and the constant 4, under the entry names as given.
            if (Settings.rakeRate > 0.0) {
                zos.putNextEntry(new ZipEntry(StringTable.bestValueEntryName(new char[0])));
                HoldemEquity.writeObject(zos, Settings.rakeRate);
                zos.putNextEntry(new ZipEntry(StringTable.maxIterationsEntryName(new char[0])));
                HoldemEquity.writeObject(zos, Settings.rakeCap);
                zos.putNextEntry(new ZipEntry(StringTable.bestValueFormatEntryName(new char[0])));
                HoldemEquity.writeObject(zos, 4);
            }
            if (SolverEngine.opponentFrequencies != null) {
                zos.putNextEntry(new ZipEntry(StringTable.opponentFrequenciesEntryName(new char[0])));
                HoldemEquity.writeObject(zos, SolverEngine.opponentFrequencies);
            }
            zos.putNextEntry(new ZipEntry(StringTable.firstMapEntryName(new char[0])));
            NativeStore.saveFirstMap(zos);
            zos.putNextEntry(new ZipEntry(StringTable.secondMapEntryName(new char[0])));
            NativeStore.saveSecondMap(zos);
            // Per-player weight entries, named with the stats prefix plus the player index, are
            // written only past round index 1, one for each player in rootNode.playerCount.
            if (StrategyPanel.getRoundIndex() > 1) {
                for (int i = 0; i < SolverEngine.rootNode.playerCount; i++) {
                    zos.putNextEntry(new ZipEntry(StringTable.statsEntryPrefix(new char[0]) + i));
                    HoldemEquity.writeObject(zos, StrategyPanel.getStats(i).weights);
                }
            }
            // Closing the last entry and finishing the archive writes the ZIP central directory,
            // without which the file cannot be read as an archive.
            zos.closeEntry();
            zos.finish();
            zos.closeUnchecked();
            // The current file is recorded only when every write succeeded, because any exception
            // skips this line.
            SolverEngine.setCurrentFile(this.file);
        } catch (Exception exc) {
            exc.printStackTrace();
            JOptionPane.showMessageDialog(StrategyPanel.frame, StringTable.saveFailedMessage(new char[0]));
        }
        // Runs whether or not the save succeeded, so a paused run is resumed even after a failed
        // write.
        if (this.reloadAfter) Coordinator.resume();
        MainTabs.saveButton.setIcon(ImageAssets.saveIcon);
        MainTabs.setStatus(StringTable.saveFinishedStatus(new char[0]));
    }

}
