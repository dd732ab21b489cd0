package app.ui;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/*
 * reports write progress for a file to the progress bar, in steps out of 500.
 * the counters are static, so this assumes that the caller
 * is writing the file in a single thread (can't support reusing
 * this in multiple threads)
 */

final class ProgressOutputStream extends BufferedOutputStream {

	private double totalSize;

	private static long bytesWritten;

	private String label;

	private static int percent = 0;

	private static int lastPercent = 0;

	public ProgressOutputStream(final OutputStream output, final String label, final long expectedSize) {
		this(output, label, expectedSize, true);
	}

	public ProgressOutputStream(final OutputStream output, final String label, final long expectedSize, final boolean newEntity) {
		super(output, 64 * 1024);
		totalSize = expectedSize;
		this.label = label;
		if (newEntity) {
			bytesWritten = 0;
			percent = 0;
			lastPercent = 0;
		}
	}

	@Override
	public final void write(final int data) throws IOException {
		super.write(data);
		bytesWritten++;
		reportProgress();
	}

	@Override
	public final void write(final byte[] bytes) throws IOException {
		super.write(bytes, 0, bytes.length);
		bytesWritten += bytes.length;
		reportProgress();
	}

	@Override
	public final void write(final byte[] bytes, final int offset, final int length) throws IOException {
		super.write(bytes, offset, length);
		bytesWritten += length;
		reportProgress();
	}

	private void reportProgress() throws IOException {

		percent = (int) (500 * (bytesWritten / totalSize));
		if (Coordinator.interrupted)
			throw new IOException();
		if (percent != lastPercent) {
			lastPercent = percent;
			MainTabs.setProgress(FrequencyCounter.unshift38(new char[]{}) + label, percent, 500);
		}
	}

}
