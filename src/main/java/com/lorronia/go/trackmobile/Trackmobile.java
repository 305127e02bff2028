/*
 * Entry point to the native package. Its static block starts go.Seq and then the Go side through
 * _init. Classes here call touch in their own static blocks, so this loading runs before any of
 * their native calls. Its static natives take and return strings, doubles and longs. proxyProgress
 * wraps a Go-side Progress by reference number, so Java calls to its update method go into native
 * code.
 */
package com.lorronia.go.trackmobile;

import go.Seq;

public abstract class Trackmobile {
    static { Seq.touch(); _init(); }
    
    private Trackmobile() {} // uninstantiable
    private static native void _init();
    
    /**
     * The body is empty because calling it only forces the static initializer to run.
     */
    public static void touch() {}
    
    public static native java.lang.String cacheKey(java.lang.String path, java.lang.String opts);
    
    public static native java.lang.String data(java.lang.String solvePath, double spacing, long points);
    
    public static native java.lang.String exportBlender(java.lang.String specJson);
    
    public static native java.lang.String exportFolder(java.lang.String specJson);
    
    public static native Exception getErrCancelled();
    public static native void setErrCancelled(Exception v);
    
    public static native java.lang.String modelSprite(java.lang.String photoPath, java.lang.String outDir);
    
    /**
     * Returns a Job proxy built on the native side, an alternative to the Job(String) constructor.
     */
    public static native Job newJob(java.lang.String json);
    
    public static native java.lang.String plan(java.lang.String videoPath);
    
    public static native java.lang.String solveFolder(java.lang.String folder, java.lang.String optionsJSON, Progress progress);
    
    public static native java.lang.String solveName(java.lang.String videoPath, double start, double duration);
    
    public static native java.lang.String version();
    /**
     * Lets a Progress implemented in Go be used through the Java interface. Its update call is
     * forwarded to native code for the refnum it holds.
     */
    public static final class proxyProgress implements Seq.Proxy, Progress {
        private final int refnum;
        @Override public final int incRefnum() {	Seq.incGoRef(refnum, this); return refnum;	}
        
        public proxyProgress(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        
        @Override public native void update(java.lang.String phase, double frac);
    }
}
