// Stand-in for the kernel's link(2) behind android.system.Os.link (libcore.io.Linux.link), which Robolectric runs as
// an empty native: it makes the hard link through java.nio, and fails with the errno the kernel gives when the source
// is missing or the target exists. Everything else is Robolectric's own ShadowLinux.
package com.lorronia.app;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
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
}
