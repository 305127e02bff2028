package storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The app's folders: the parts store and autosaved projects under the files dir, generated
 * thumbnails under the cache dir, and the app's own Movies, Documents and Pictures folders.
 * Every folder is created when it is asked for.
 */
public final class AppPaths {

    public final Context context;

    public AppPaths(Context context) {
        this.context = context;
    }

    private static File dir(File dir) {
        dir.mkdirs();
        return dir;
    }

    /** an app-specific external folder of the given type, or one under the files dir without external storage */
    private File external(String type) {
        File dir = context.getExternalFilesDir(type);
        return dir(dir != null ? dir : new File(context.getFilesDir(), type));
    }

    public File cacheDir() {
        return dir(context.getCacheDir());
    }

    /** generated thumbnails, frames and filmstrips */
    public File thumbDir() {
        return dir(new File(context.getCacheDir(), "thumbs"));
    }

    public File moviesDir() {
        return external(Environment.DIRECTORY_MOVIES);
    }

    public File documentsDir() {
        return external(Environment.DIRECTORY_DOCUMENTS);
    }

    public File picturesDir() {
        return external(Environment.DIRECTORY_PICTURES);
    }

    public File getPhotosDir() {
        return picturesDir();
    }

    /** where the user's own files (and projects saved by name) go */
    public File userFilesDir() {
        return documentsDir();
    }

    /** autosaved projects */
    public File projectsDir() {
        return dir(new File(context.getFilesDir(), "projects"));
    }

    public File getProjectsDir() {
        return projectsDir();
    }

    /** root of the parts store ({@code <root>/parts/<id[0..2]>/<id>}): the files dir, the Go server's data dir too */
    public String storagePath() {
        return dir(context.getFilesDir()).getAbsolutePath();
    }

    public String workspaceRoot() {
        return storagePath();
    }

    public String getDataDir() {
        return storagePath();
    }
}
