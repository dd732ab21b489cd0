/*
 * Defines the four row and value queries that the solver's tables answer, and writes one street's
 * results in the format CompressedTable.load reads back. The deflated stream holds the capacity,
 * then two passes over nodes 1 to capacity minus 1, byte rows first and int rows second. A node on
 * another street or without data is written as null. If the current external solver is a
 * CompressedTable, its rows are copied out as they are; otherwise each row is computed from
 * SolverEngine.
 */
package app.ui;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * A strategy for storing or retrieving the state of the solver
 */
public abstract class ValueTable {

    public abstract double getValue(int node, int cards, int num_succ, int succ);

    public abstract double[] getRow(int node, int cards, double[] map);

    public abstract boolean tryGetRow(int node, int cards, double[] map);

    public abstract double getValueOrMissing(int node, int cards, int num_succ, int succ);

    public static void write(OutputStream file, int street) throws IOException {

        // The stream is built around this explicit Deflater, so closing the stream does not end
        // it; the finally block releases it.
        Deflater compressor = new Deflater(Deflater.BEST_SPEED);
        try (ObjectOutputStream objectStream = new ObjectOutputStream(
                new DeflaterOutputStream(file, compressor, 65536))) {
            // The reader sizes both row arrays from this count and expects exactly count minus 1
            // objects in each pass.
            objectStream.writeInt(NativeStore.getCapacity());
            if (SolverEngine.externalSolver != null && SolverEngine.externalSolver instanceof CompressedTable) {
                CompressedTable etable = (CompressedTable)SolverEngine.externalSolver;
                for (int node = 1; node < NativeStore.getCapacity(); ++node) {
                    if (street != NativeStore.getFirstSlot(node) % 4) {
                        objectStream.writeObject(null);
                    } else {
                        objectStream.writeUnshared(etable.encodedRows[node]);
                    }
                }
                for (int node = 1; node < NativeStore.getCapacity(); ++node) {
                    if (street != NativeStore.getFirstSlot(node) % 4) {
                        objectStream.writeObject(null);
                    } else {
                        objectStream.writeUnshared(etable.intRows[node]);
                    }
                }
            } else {
                // Counting this street's nodes first gives the denominator for the progress
                // display.
                int toSolve = 0;
                for (int i = 1; i < NativeStore.getCapacity(); ++i) {
                    if (NativeStore.getFirstSlot(i) % 4 == street) {
                        ++toSolve;
                    }
                }
                int solved = 0;
                int lastProgress = -1;
                for (int i = 1; i < NativeStore.getCapacity(); ++i) {
                    writeEncodedRow(objectStream, i, street);
                    if (NativeStore.getFirstSlot(i) % 4 == street) {
                        ++solved;
                        // Progress is measured in halves of a percent, so for 3 of 40 nodes it is
                        // 15, and setProgress runs at most 201 times. If no node is on the street
                        // this branch never runs, so toSolve is never zero here.
                        int progress = 200 * solved / toSolve;
                        if (progress != lastProgress) {
                            MainTabs.setProgress(FrequencyCounter.unshift1(new char[]{}) + GameState.streetNames[street], solved, toSolve);
                            lastProgress = progress;
                        }
                    }
                }
                for (int i = 1; i < NativeStore.getCapacity(); ++i) {
                    writeRoundedRow(objectStream, i, street);
                }
            }
        } finally {
            compressor.end();
        }
    }

    private static void writeRoundedRow(ObjectOutputStream s, int n, int street) throws IOException {
        int slot = NativeStore.getFirstSlot(n);
        try {
            if (slot % 4 != street) {
                s.writeObject(null);
                return;
            }
            int num_succ = SolverEngine.childCounts[n];
            // A node without extra slots whose first looked-up value is negative infinity is
            // treated as having no values.
            if (!SolverEngine.hasExtraSlots[NativeStore.getFirstSlot(n)] &&
                    SolverEngine.lookupValue(n, 0, 0) == Double.NEGATIVE_INFINITY) {
                s.writeObject(null);
                return;
            }
            // The card count comes from the regret table of the node's first slot when present,
            // otherwise from the node's values divided by the successor count.
            int num_cards = SolverEngine.nodeRegrets[NativeStore.getFirstSlot(n)] != null
                    ? SolverEngine.nodeRegrets[NativeStore.getFirstSlot(n)].length
                    : SolverEngine.nodeValues[n].length / num_succ;
            int[] array = new int[num_cards * num_succ];
            double[] tmpMap = new double[num_succ];
            for (int j = 0; j < num_cards; j++) {
                SolverEngine.tryGetValueRow(n, j, tmpMap);
                for (int k = 0; k < num_succ; ++k) {
                    array[j * num_succ + k] = (int)Math.round(tmpMap[k]);
                }
            }
            s.writeUnshared(array);
        }
        catch (Exception e) {
            e.printStackTrace();
            // Writing null on any failure keeps the object count per pass fixed, which the
            // reader's loop relies on.
            s.writeObject(null);
        }
    }

    /**
     * Encode the row with 8 bits to reduce number of bytes
     */
    private static void writeEncodedRow(ObjectOutputStream s, int n, int street) throws IOException {
        int slot = NativeStore.getFirstSlot(n);
        try {
            if (slot % 4 != street) {
                s.writeObject(null);
                return;
            }
            if (SolverEngine.nodeRegrets[slot] == null && SolverEngine.nodeValues[n] == null) {
                s.writeObject(null);
                return;
            }
            int num_succ = SolverEngine.childCounts[n];
            int num_cards = SolverEngine.nodeRegrets[slot] != null ? SolverEngine.nodeRegrets[slot].length
                    : SolverEngine.nodeValues[n].length / num_succ;
            double[] tmpMap1 = new double[num_succ];
            double[] tmpMap2 = new double[num_succ];
            byte[] array = new byte[num_cards * num_succ];
            // Card indices are handled in pairs, and the next loop takes an odd last one. With 5
            // card indices the pairs are 0-1 and 2-3, and the tail starts at 5 - 1 = 4.
            for (int j = 0; j < num_cards - 1; j += 2) {
                SolverEngine.fillStrategyRow(n, j, tmpMap1);
                SolverEngine.fillStrategyRow(n, j + 1, tmpMap2);
                for (int k = 0; k < num_succ; ++k) {
                    array[j * num_succ + k] = encodeValue(tmpMap1[k]);
                    array[(j + 1) * num_succ + k] = encodeValue(tmpMap2[k]);
                }
            }
            for (int j = num_cards - num_cards % 2; j < num_cards; j++) {
                SolverEngine.fillStrategyRow(n, j, tmpMap1);
                for (int k = 0; k < num_succ; ++k) {
                    array[j * num_succ + k] = encodeValue(tmpMap1[k]);
                }
            }
            s.writeUnshared(array);
        }
        catch (Exception e) {
            e.printStackTrace();
            s.writeObject(null);
        }
    }

    /**
     * Values 0 to 1 map to -100 to 100 in steps of 1/200, so 0.5 gives 100 - 100 = 0. Anything
     * below 0.0000001 maps to -100, which decodes to exactly 0.
     */
    private static byte encodeValue(double value) {
        if (value < 0.0000001) {
            return -100;
        } else {
            return (byte)(Math.round(value * 200) - 100);
        }
    }

    /**
     * Inverse of encodeValue: -100 gives 0, 0 gives 0.5 and 100 gives 1.
     */
    public static final double decodeValue(byte val) {
        return (val + 100.0) / 200.0;
    }
}
