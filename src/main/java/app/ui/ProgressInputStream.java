/*
 * Wraps a stream in a 64 KiB buffer. Each read or skip adds the bytes consumed to a running total
 * and turns it into a step out of updateInterval against the expected size. The progress bar is
 * updated only when that step changes. Each read or skip also throws IOException once
 * Coordinator.interrupted is set, so a load stops at its next read.
 */
package app.ui;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

/*
 * reports read progress for a file to the progress bar, in steps out of
 * updateInterval.  With a ZipFile source the total is the uncompressed
 * size of the entry.
 */

final class ProgressInputStream extends BufferedInputStream {

	private int percent = 0;

	private String label;

	private double totalSize;

	private int lastPercent = 0;

	private int updateInterval = 500;

	private long bytesRead;

	public ProgressInputStream(final ZipFile input, final String entryName, final String label) throws IOException {
		super(input.getInputStream(input.getEntry(entryName)), 64 * 1024);
		this.label = label;
		totalSize = input.getEntry(entryName).getSize();
	}

	public ProgressInputStream(final InputStream input, final String label, final long expectedSize) {
		super(input, 64 * 1024);
		this.label = label;
		totalSize = expectedSize;
	}

	private void reportProgress() throws IOException {
		// Dividing by the double totalSize avoids integer division. Example: 3 MB read of a 12 MB
		// total gives 500*0.25 = 125.
		percent = (int) (updateInterval * (bytesRead / totalSize));
		if (Coordinator.interrupted)
			throw new IOException();

		// Skipping unchanged steps keeps the many small reads from calling setProgress on every
		// byte.
		if (percent != lastPercent) {
			lastPercent = percent;
			MainTabs.setProgress(FrequencyCounter.unshift39(new char[]{}) + label, percent, updateInterval);
		}
	}

	@Override
	public final int read() throws IOException {
		final int read = super.read();
		if (read >= 0)
			bytesRead++;
		reportProgress();
		return read;
	}

	@Override
	public final int read(final byte[] bytes) throws IOException {
		final int read = super.read(bytes, 0, bytes.length);
		bytesRead += read;
		reportProgress();
		return read;
	}

	@Override
	public final int read(final byte[] bytes, final int offset, final int length) throws IOException {
		final int read = super.read(bytes, offset, length);
		bytesRead += read;
		reportProgress();
		return read;
	}

	@Override
	public final long skip(final long n) throws IOException {
		final long skip = super.skip(n);
		bytesRead += skip;
		reportProgress();
		return skip;
	}
}
