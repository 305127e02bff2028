package app.compat;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public abstract class TypefaceCompatUtil {
    /**
     * Null is ignored and an IOException from close is swallowed; other exceptions still
     * propagate.
     */
    public static void closeQuietly(Closeable ioPayload) {
        if (ioPayload != null) {
            try {
                ioPayload.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The resource stream is closed here; writeStreamToFile closes the file stream itself.
     */
    public static boolean writeRawResourceToFile(File output, Resources res, int id) {
        InputStream is = null;
        try {
            is = res.openRawResource(id);
            return writeStreamToFile(output, is);
        } finally {
            closeQuietly(is);
        }
    }

    // Copies the stream into the file, temporarily allowing disk writes on the calling thread.
    public static boolean writeStreamToFile(File output, InputStream input) {
        // Saved so the finally block restores the caller's policy even when the copy fails.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        FileOutputStream fos = null;
        try {
            // false truncates an existing file; after an IOException the file may be left partly
            // written.
            fos = new FileOutputStream(output, false);
            byte[] buffer = new byte[1024];
            while (true) {
                int read = input.read(buffer);
                if (read == -1) {
                    break;
                }
                fos.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.getMessage());
            return false;
        } finally {
            closeQuietly(fos);
            StrictMode.setThreadPolicy(policy);
        }
    }


    /**
     * Returns null when there is no cache directory or none of the 100 names could be created.
     */
    public static File createTempFontFile(Context context) {
        File tmpfolder = context.getCacheDir();
        if (tmpfolder == null) {
            return null;
        }
        // Process and thread ids keep parallel callers on distinct names, e.g. ".font1234-77-0".
        String prefix = ".font" + android.os.Process.myPid() + "-" + android.os.Process.myTid() + "-";
        for (int i = 0; i < 100; i++) {
            File file = new File(tmpfolder, prefix + i);
            try {
                if (file.createNewFile()) {
                    return file;
                }
            } catch (IOException e) {
            }
        }
        return null;
    }

    // Maps the whole content behind the uri read-only; null when it cannot be opened or read.
    public static MappedByteBuffer mapUriToBuffer(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        try (ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "r", null)) {
            if (fd == null) {
                return null;
            }
            try (FileInputStream stream = new FileInputStream(fd.getFileDescriptor())) {
                FileChannel channel = stream.getChannel();
                long fontFileSize = channel.size();
                // The mapping stays valid after try-with-resources closes the channel and the
                // descriptor.
                return channel.map(FileChannel.MapMode.READ_ONLY, 0L, fontFileSize);
            }
        } catch (IOException e) {
            return null;
        }
    }
}
