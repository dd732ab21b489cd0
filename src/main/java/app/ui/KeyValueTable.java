package app.ui;

/**
 * Holds a row of keys and rows of contents, and tracks the length of the
 * longest row.
 */
final class KeyValueTable {
    Object[] keys;
    Object[][] contents;
    private int maxLength;

    public KeyValueTable(Object[] keys, Object[][] contents) {
        this.keys = keys;
        this.contents = contents;
        for (Object[] objects : contents) {
            maxLength = Math.max(objects.length, maxLength);
        }
    }
}
