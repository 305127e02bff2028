/*
 * Static entry point of the Go package. Loading this class touches Seq and then runs _init once.
 * Response and Server call touch in their static blocks, which forces that loading before they use
 * the bridge. The nested proxy classes wrap Go implementations of the host callback interfaces by
 * refnum, so Go objects can stand wherever Java expects an Emitter, Images, MemoryGuard,
 * SecretStore or ExportFinished. The static natives configure the runtime, export tools, fonts and
 * memory planning, and they probe media, produce thumbnails and filmstrips and create servers.
 */
package com.lorronia.go.servermobile;

import go.Seq;

public abstract class Servermobile {
    public static final String ServicePrefix = "The Future Files";

    static {
        // Seq is initialised before _init so the bridge exists when the package starts.
        Seq.touch();
        _init();
    }

    private Servermobile() {} // uninstantiable

    /**
     * Emitter backed by a Go implementation; each emit call crosses into Go.
     */
    public static final class proxyEmitter implements Seq.Proxy, Emitter {
        private final int refnum;

        public proxyEmitter(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        @Override public native void emit(String event, String data);
    }

    public static final class proxyMemoryGuard implements Seq.Proxy, MemoryGuard {
        private final int refnum;

        public proxyMemoryGuard(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        @Override public native long available();
        @Override public native long freeMemory();
    }

    public static final class proxyImages implements Seq.Proxy, Images {
        private final int refnum;

        public proxyImages(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        @Override public native long captureTime(String path);
        @Override public native void jpeg(String path, String outputPath, long timeAt);
    }

    public static final class proxySecretStore implements Seq.Proxy, SecretStore {
        private final int refnum;

        public proxySecretStore(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        @Override public native void delete(String name);
        @Override public native String get(String name);
        @Override public native String name();
        /**
         * This override declares no checked exceptions, narrowing the interface's set.
         */
        @Override public native void set(String name, String value);
    }

    public static final class proxyExportFinished implements Seq.Proxy, ExportFinished {
        private final int refnum;

        public proxyExportFinished(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        @Override public native void finished(String jobID, String outputPath, String errMessage);
    }

    public static native void useModelRuntime(String nativeLibraryDir);
    public static native void useTestEndpoints(String apiBase, String authBase, String signInURL);
    public static native void forceMediaCodecSync(boolean off);
    /**
     * Returns a boolean result; the emitter and finish callback are handed to the Go side.
     */
    public static native boolean mountExport(String containerRoot, String dataDir, Emitter emitter, ExportFinished finished);
    public static native String probeMedia(String path);
    public static native byte[] filmstrip(String path, double duration, long maxWidth, long columns);
    public static native Response handleExport(String method, String url, String headersJSON, byte[] body);
    public static native byte[] thumbnail(String path, double offsetSec, long maxWidth);
    public static native void setMemoryGuard(MemoryGuard guard);
    public static native void setSceneMemoryPlan(boolean enabled, boolean lowMemory);
    public static native String builtInFFmpeg();
    public static native String exportTools();
    public static native byte[] cutoutMask(String imagePath, byte[] cachePath, long mattingMode, long subjectClass);
    public static native void setFontDir(String dir);
    public static native boolean exportAvailable();
    public static native String version();
    /**
     * Takes the same arguments as the Server constructor.
     */
    public static native Server newServer(String dataDir, String softwareDir, String apiBase, SecretStore secrets, Images images, Emitter emitter);

    /**
     * Intentionally empty: calling it only forces class initialisation, which runs the static
     * block once.
     */
    public static void touch() {}

    private static native void _init();
}
