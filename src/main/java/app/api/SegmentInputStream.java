/*
 * Exposes a byte range of a file as an InputStream. The constructor seeks a RandomAccessFile to
 * the offset, and remaining counts the bytes still allowed, so reads, skips and available stop at
 * offset plus length.
 */
package app.api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/** Reads at most a given number of bytes of a file, starting at an offset. */
public final class SegmentInputStream extends InputStream {
    public final RandomAccessFile file;
    /**
     * Counts down as bytes are read or skipped; once it reaches 0, reads return -1 even if the
     * file goes on.
     */
    public long remaining;

    public SegmentInputStream(File file, long offset, long length) throws IOException {
        this.remaining = length;
        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
        randomAccessFile.seek(offset);
        this.file = randomAccessFile;
    }

    @Override
    public int available() {
        long left = this.remaining;
        // Capped at Integer.MAX_VALUE because a segment can be longer than an int can hold.
        return (int) (left > 2147483647L ? 2147483647L : left);
    }

    @Override
    public void close() {
        try {
            // Close errors are swallowed, so close never throws.
            this.file.close();
        } catch (IOException e) {
        }
    }

    @Override
    public int read() throws IOException {
        if (this.remaining <= 0) {
            return -1;
        }
        int read = this.file.read();
        if (read >= 0) {
            this.remaining--;
        }
        return read;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        long left = this.remaining;
        if (left <= 0) {
            return -1;
        }
        // len is clamped to what is left, so a single read never crosses the segment end.
        int count = (int) Math.min(len, left);
        int read = this.file.read(b, off, count);
        if (read > 0) {
            this.remaining -= read;
        }
        return read;
    }

    @Override
    public long skip(long n) throws IOException {
        long min = Math.min(n, this.remaining);
        if (min <= 0) {
            return 0L;
        }
        RandomAccessFile randomAccessFile = this.file;
        // Skipping is done by seeking, and the count returned is the clamped request.
        randomAccessFile.seek(randomAccessFile.getFilePointer() + min);
        this.remaining -= min;
        return min;
    }
}
