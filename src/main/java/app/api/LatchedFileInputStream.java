package app.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * a simple input stream that waits for a file to become available before opening it and passing
 * through reads. If the file reference is null or some other I/O issues occur, we just return EOF
 * as if the file was empty.
 */
public final class LatchedFileInputStream extends InputStream {
    public final CountDownLatch latch;
    public final AtomicReference<File> fileRef;
    public FileInputStream stream;
    public boolean opened;

    public LatchedFileInputStream(CountDownLatch latch, AtomicReference<File> fileRef) {
        this.latch = latch;
        this.fileRef = fileRef;
    }

    /**
     * Opens at most once: waits up to two minutes for the latch, then caches the stream. A
     * timeout, a null file or a failed open leaves null, which every read reports as EOF.
     */
    public InputStream openStream() {
        if (!opened) {
            // Set before waiting, so an interrupted or timed-out wait is never retried and later
            // reads just return EOF.
            opened = true;
            File f = null;
            boolean ok = false;
            try {
                // await returns false on timeout; a file set after that is ignored.
                if (latch.await(2, TimeUnit.MINUTES)) {
                    ok = true;
                    f = fileRef.get();
                }
            } catch (InterruptedException e) {
                // passed on to the reader without being declared
                throw sneakyThrow(e);
            }
            if (ok && (f != null)) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(f);
                } catch (@SuppressWarnings("unused") Throwable ignored) {
                    // this is probably a file-not-exists exception
                }
                // open/closed handled in other methods
                //noinspection resource
                stream = fis;
            }
        }
        return stream;
    }

    @Override
    public int read() throws IOException {
        InputStream is = openStream();
        return (is == null) ? -1 : is.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        InputStream is = openStream();
        return (is == null) ? -1 : is.read(b, off, len);
    }

    /**
     * If nothing was read yet, no stream exists and there is nothing to release.
     */
    @Override
    public void close() {
        // don't throw from inside close()
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (@SuppressWarnings("unused") Throwable ignored) {
            // nothing to do
        }
    }

    /**
     * The unchecked cast is erased, so a checked exception escapes undeclared; the return type
     * lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
