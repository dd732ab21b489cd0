package app.ui;

import java.io.File;
import java.io.FileFilter;

/**
 * File filter for solver tree files.
 */
final class TreeFileFilter implements FileFilter {

    public TreeFileFilter() {
    }

    /**
     * Accepts non-directory files whose name has four or more chars and ends with .tree or the other tree extension.
     */
    @Override
    public final boolean accept(File file) {
        return !file.isDirectory()
                && file.getName().length() >= 4
                && (file.getName().endsWith(FrequencyCounter.unshift35(new char[] {})) || file.getName()
                        .endsWith(".tree"));
    }
}
