/*
 * Reads a file while reporting through MainTabs.setProgress how much of it has been consumed,
 * counting bytes in every read and skip override. After each call it converts the count into a
 * share of the file on a scale of 500 and pushes an update only when that number changes. It also
 * aborts with an IOException once Coordinator.interrupted is set.
 */
package app.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/** FileInputStream that reports progress */
final class ProgressFileInputStream extends FileInputStream {

    private long bytesRead;
    /**
     * Kept as a double so the division in reportProgress is not integer division.
     */
    private double totalLength;
    private int percentDone = 0;
    private int lastPercent = 0;
    private int scale = 500;
    private String fileName;

    public ProgressFileInputStream(File file) throws FileNotFoundException {
        super(file);
        totalLength = file.length();
        fileName = file.getName();
        MainTabs.setProgress(FrequencyCounter.unshift40(new char[]{}) + fileName, 0, 100);
    }

    private void reportProgress() throws IOException {
        // For example, 250 bytes read of 1000 gives 125 on the scale of 500.
        percentDone = (int)((bytesRead / totalLength) * scale);
        // Checked on every read, so a consumer decoding this stream stops at its next read after
        // an interruption.
        if (Coordinator.interrupted) {
            throw new IOException();
        }
        if (percentDone != lastPercent) {
            lastPercent = percentDone;
            MainTabs.setProgress(FrequencyCounter.unshift41(new char[]{}) + fileName, percentDone, scale);
        }
    }

    @Override
    public final int read() throws IOException {
        int res = super.read();
        // read() returns the byte itself, so count one byte unless at end of stream
        if (res != -1) {
            bytesRead++;
        }
        reportProgress();
        return res;
    }

    @Override
    public final int read(byte[] b) throws IOException {
        int res = super.read(b);
        bytesRead += res;
        reportProgress();
        return res;
    }

    @Override
    public final int read(byte[] b, int off, int len) throws IOException {
        int res = super.read(b, off, len);
        bytesRead += res;
        reportProgress();
        return res;
    }

    @Override
    public final long skip(long n) throws IOException {
        long res = super.skip(n);
        bytesRead += res;
        reportProgress();
        return res;
    }
}
