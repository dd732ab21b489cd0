/*
 * Serves solver rows from a deflate-compressed Java object stream that holds, per node, one array
 * of bytes (values from 0 to 1 in steps of 1/200) and an optional array of rounded ints. load
 * fills both arrays in the order ValueTable.write emits them. The getters then index a node's
 * array at cards times the successor count plus the successor. Byte rows answer getRow and
 * getValue, while int rows answer tryGetRow and getValueOrMissing, which report a missing row as
 * false or negative infinity.
 */
package app.ui;

import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.zip.InflaterInputStream;

/**
 * Stores values in a compressed file: either arrays of bytes, with rounded values, or array ints
 */
public final class CompressedTable extends ValueTable {

    byte[][] encodedRows;
    int[][] intRows;

    @Override
    public final double[] getRow(int node, int cards, double[] map) {
        // Each card index owns map.length consecutive bytes, so cards 3 with four successors reads
        // bytes 12 to 15.
        int offset = cards * map.length;
        byte[] row = encodedRows[node];
        for (int i = 0; i < map.length; ++i) {
            map[i] = ValueTable.decodeValue(row[offset + i]);
        }
        return map;
    }

    @Override
    public final boolean tryGetRow(int node, int cards, double[] map) {
        // Without an int row for the node, map is left as it was.
        if (intRows[node] != null) {
            int numSucc = map.length;
            for (int i = 0; i < numSucc; ++i) {
                map[i] = intRows[node][(cards * numSucc) + i];
            }
            return true;
        }
        return false;
    }

    @Override
    public final double getValue(int node, int cards, int num_succ, int succ) {
        return ValueTable.decodeValue(encodedRows[node][cards * num_succ + succ]);
    }

    @Override
    public final double getValueOrMissing(int node, int cards, int num_succ, int succ) {
        if (intRows[node] != null) {
            return intRows[node][(cards * num_succ) + succ];
        }
        return Double.NEGATIVE_INFINITY;
    }

    /**
     * Returns false only if at least one byte row was read without error, and true for an empty
     * stream or any failure. Arrays already present are reused, so a stored capacity larger than
     * them fails and rolls back.
     */
    public static boolean load(CompressedTable etable, InputStream file) {
        boolean empty = true;
        int k = 0;
        int l = 100;
        int[] idx = new int[l];
        try (ObjectInputStream objectStream = new ObjectInputStream(new InflaterInputStream(file));) {
            objectStream.setObjectInputFilter(CompressedTable::checkRowClass);
            int cap = objectStream.readInt();
            Object obj;
            if (etable.encodedRows == null) {
                etable.encodedRows = new byte[cap][];
            }
            // Index 0 is skipped because the writer emits nodes 1 to capacity minus 1 only.
            for (int ik = 1; ik < cap; ++ik) {
                obj = objectStream.readUnshared();
                if (obj != null) {
                    // Records each filled index, growing the list by half when full, so the catch
                    // block can undo exactly these rows.
                    idx[k++] = ik;
                    if (k == idx.length) {
                        idx = Arrays.copyOf(idx, idx.length * 3 / 2);
                    }
                    etable.encodedRows[ik] = (byte[])obj;
                    empty = false;
                    // Thrown on purpose so the catch below rolls back the rows loaded so far.
                    if (SolverEngine.isMemoryLow(300L)) {
                        throw new OutOfMemoryError();
                    }
                }
            }
            if (etable.intRows == null) {
                etable.intRows = new int[cap][];
            }
            for (int i = 1; i < cap; ++i) {
                obj = objectStream.readUnshared();
                if (obj != null) {
                    etable.intRows[i] = (int[])obj;
                }
            }
        }
        catch (Error | Exception e) {
            for (int j = 0; j < k; j++) {
                etable.encodedRows[idx[j]] = null;
                if (etable.intRows != null) {
                    etable.intRows[idx[j]] = null;
                }
            }
            e.printStackTrace();
            return true;
        }
        return empty;
    }

    /**
     * Rows are stored only as arrays of bytes or ints
     */
    private static ObjectInputFilter.Status checkRowClass(ObjectInputFilter.FilterInfo info) {
        Class<?> c = info.serialClass();
        if (c == null) {
            return ObjectInputFilter.Status.UNDECIDED;
        }
        if (c == byte[].class || c == int[].class) {
            return ObjectInputFilter.Status.ALLOWED;
        }
        return ObjectInputFilter.Status.REJECTED;
    }
}
