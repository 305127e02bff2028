/*
 * Java handle for a configuration object that lives on the Go side of a gomobile binding. The Java
 * object only holds an int reference number registered with go.Seq. Every property getter and
 * setter is a native call, and nothing is cached in Java. The static block runs Trackmobile's
 * initializer, which loads the native side before any native method here can be used. equals,
 * hashCode and toString read every property back through the native getters, so they reflect the
 * current Go-side values.
 */
package com.lorronia.go.trackmobile;

public final class Config implements go.Seq.Proxy {
    static { Trackmobile.touch(); }
    /**
     * This is the only Java-side state. It identifies the Go object and is registered with go.Seq
     * in both constructors.
     */
    private final int refnum;
    /**
     * Called when this proxy is passed back to Go. It raises the Go-side reference count for
     * refnum and then returns the number.
     */
    @Override public final int incRefnum() {	go.Seq.incGoRef(refnum, this); return refnum;	}
      /**
       * Wraps an existing Go object by its reference number without creating a new one.
       */
      public Config(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }
    
    /**
     * Creates a new Go-side object through __New and tracks the number it returns.
     */
    public Config() { this.refnum = __New(); go.Seq.trackGoRef(refnum, this); }
    private static native int __New();
/**
 * Each accessor below crosses into native code on every call. Reading a property twice may
 * therefore cost two native calls.
 */
public final native long getWidth();
    public final native void setWidth(long v);
    public final native long getHeight();
    public final native void setHeight(long v);
    public final native double getFPS();
    public final native void setFPS(double v);
    public final native double getStart();
    public final native void setStart(double v);
    public final native double getDuration();
    public final native void setDuration(double v);
    public final native double getFileDuration();
    public final native void setFileDuration(double v);
    public final native long getAnalysisWidth();
    public final native void setAnalysisWidth(long v);
    public final native long getStep();
    public final native void setStep(long v);
    public final native double getFocal();
    public final native void setFocal(double v);
    public final native long getMaxFeatures();
    public final native void setMaxFeatures(long v);
    public final native long getRotation();
    public final native void setRotation(long v);
    public final native boolean getMirror();
    public final native void setMirror(boolean v);
    public final native boolean getTimeFromPTS();
    public final native void setTimeFromPTS(boolean v);
    public final native boolean getLimitedRange();
    public final native void setLimitedRange(boolean v);
    public final native long getMemoryBudgetMB();
    public final native void setMemoryBudgetMB(long v);
    public final native long getWorkers();
    public final native void setWorkers(long v);
    /**
     * Out is the only reference-typed property, so it can be null; equals and toString handle
     * that.
     */
    public final native String getOut();
    public final native void setOut(String v);
    
    @Override public boolean equals(Object o) {
        // Properties are compared in declaration order, and the first mismatch returns false.
        // Double properties use plain != rather than Double.compare.
        if (o == null || !(o instanceof Config)) {
            return false;
        }
        Config that = (Config)o;
        if (this.getWidth() != that.getWidth()) {
            return false;
        }
        if (this.getHeight() != that.getHeight()) {
            return false;
        }
        if (this.getFPS() != that.getFPS()) {
            return false;
        }
        if (this.getStart() != that.getStart()) {
            return false;
        }
        if (this.getDuration() != that.getDuration()) {
            return false;
        }
        if (this.getFileDuration() != that.getFileDuration()) {
            return false;
        }
        if (this.getAnalysisWidth() != that.getAnalysisWidth()) {
            return false;
        }
        if (this.getStep() != that.getStep()) {
            return false;
        }
        if (this.getFocal() != that.getFocal()) {
            return false;
        }
        if (this.getMaxFeatures() != that.getMaxFeatures()) {
            return false;
        }
        if (this.getRotation() != that.getRotation()) {
            return false;
        }
        if (this.getMirror() != that.getMirror()) {
            return false;
        }
        if (this.getTimeFromPTS() != that.getTimeFromPTS()) {
            return false;
        }
        if (this.getLimitedRange() != that.getLimitedRange()) {
            return false;
        }
        if (this.getMemoryBudgetMB() != that.getMemoryBudgetMB()) {
            return false;
        }
        if (this.getWorkers() != that.getWorkers()) {
            return false;
        }
        {
            // Two null Outs count as equal. A null Out against a non-null Out does not.
            java.lang.String a = this.getOut();
            java.lang.String b = that.getOut();
            if (a == null) {
                if (b != null) {
                    return false;
                }
            } else if (!a.equals(b)) {
                return false;
            }
        }
        return true;
    }
    
    @Override public int hashCode() {
        // Boxes all seventeen values in the order equals checks them. Arrays.hashCode then
        // combines them by position, so swapping two values changes the hash.
        return java.util.Arrays.hashCode(new Object[] {getWidth(), getHeight(), getFPS(), getStart(), getDuration(), getFileDuration(), getAnalysisWidth(), getStep(), getFocal(), getMaxFeatures(), getRotation(), getMirror(), getTimeFromPTS(), getLimitedRange(), getMemoryBudgetMB(), getWorkers(), getOut()});
    }
    
    @Override public java.lang.String toString() {
        StringBuilder b = new StringBuilder();
        // Every entry, including the last, ends with a comma. The output looks like
        // Config{Width:1920,Height:1080,...,Out:null,}.
        b.append("Config").append("{");
        b.append("Width:").append(getWidth()).append(",");
        b.append("Height:").append(getHeight()).append(",");
        b.append("FPS:").append(getFPS()).append(",");
        b.append("Start:").append(getStart()).append(",");
        b.append("Duration:").append(getDuration()).append(",");
        b.append("FileDuration:").append(getFileDuration()).append(",");
        b.append("AnalysisWidth:").append(getAnalysisWidth()).append(",");
        b.append("Step:").append(getStep()).append(",");
        b.append("Focal:").append(getFocal()).append(",");
        b.append("MaxFeatures:").append(getMaxFeatures()).append(",");
        b.append("Rotation:").append(getRotation()).append(",");
        b.append("Mirror:").append(getMirror()).append(",");
        b.append("TimeFromPTS:").append(getTimeFromPTS()).append(",");
        b.append("LimitedRange:").append(getLimitedRange()).append(",");
        b.append("MemoryBudgetMB:").append(getMemoryBudgetMB()).append(",");
        b.append("Workers:").append(getWorkers()).append(",");
        b.append("Out:").append(getOut()).append(",");
        return b.append("}").toString();
    }
}
