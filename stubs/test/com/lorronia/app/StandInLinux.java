// Stand-in for the kernel's link(2) behind android.system.Os.link (libcore.io.Linux.link), which Robolectric runs as
// an empty native: it makes the hard link through java.nio, and fails with the errno the kernel gives when the source
// is missing or the target exists; and for open(2), which Robolectric's ShadowLinux opens read-write (creating the file)
// unless the mode bits are O_RDONLY, it honours the flags as the kernel does: a missing file without O_CREAT is ENOENT.
// Everything else is Robolectric's own ShadowLinux.
package com.lorronia.app;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class StandInLinux extends ShadowLinux {
    @Implementation
    protected void link(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.createLink(Paths.get(newPath), Paths.get(oldPath));
        } catch (NoSuchFileException e) {
            throw new ErrnoException("link", OsConstants.ENOENT);
        } catch (FileAlreadyExistsException e) {
            throw new ErrnoException("link", OsConstants.EEXIST);
        } catch (IOException | UnsupportedOperationException e) {
            throw new ErrnoException("link", OsConstants.EPERM);
        }
    }

    @Implementation
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        if (!new File(path).exists() && (flags & OsConstants.O_CREAT) == 0) throw new ErrnoException("open", OsConstants.ENOENT);
        try {
            RandomAccessFile file = new RandomAccessFile(path, (flags & OsConstants.O_ACCMODE) == OsConstants.O_RDONLY ? "r" : "rw");
            if ((flags & OsConstants.O_TRUNC) != 0 && (flags & OsConstants.O_ACCMODE) != OsConstants.O_RDONLY) file.setLength(0);
            return file.getFD();
        } catch (IOException e) {
            throw new ErrnoException("open", OsConstants.EIO);
        }
    }
}
