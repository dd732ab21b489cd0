package app.ui;

import app.io.AppDirectory;

import java.io.File;

/**
 * The bundled data file that {@link Accumulator} unpacks when its table
 * folder is missing.
 */
final class DataStore {
	static File dataFile() {
		return new AppDirectory(FrequencyCounter.unshift1(new char[]{}));
	}
}
