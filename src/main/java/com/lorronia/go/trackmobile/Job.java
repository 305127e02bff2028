/*
 * Java proxy for a Go-side job object, identified by an int reference number registered with
 * go.Seq. A job is built from a spec string, either here or through Trackmobile.newJob. Frames are
 * pushed as byte arrays, each with a double timestamp. finish returns a string, and the remaining
 * natives return counters and figures as long or double.
 */
package com.lorronia.go.trackmobile;

public final class Job implements go.Seq.Proxy {
    static { Trackmobile.touch(); }
    private final int refnum;
    @Override public final int incRefnum() {	go.Seq.incGoRef(refnum, this); return refnum;	}
      public Job(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }
    
    /**
     * Creates a new Go job from the spec and tracks the reference number that __NewJob returns.
     */
    public Job(java.lang.String spec) { this.refnum = __NewJob(spec); go.Seq.trackGoRef(refnum, this); }
    private static native int __NewJob(java.lang.String spec);
public final native void start(Progress p);
    public final native void pushGray(byte[] gray, double timestamp);
    public final native void pushImage(byte[] image, double timestamp);
    /**
     * Width, height and stride are passed separately. The byte array therefore carries its own row
     * layout instead of relying on values set earlier.
     */
    public final native void pushLuma(byte[] luma, long width, long height, long stride, double timestamp);
    public final native void pushLuma16(byte[] luma, long width, long height, long stride, double timestamp);
    public final native java.lang.String finish();
    public final native void cancel();
    public final native long step();
    public final native long frames();
    public final native long analysisWidth();
    public final native long analysisHeight();
    public final native double seconds();
    public final native double waitSeconds();
    public final native double peakMB();
    public final native double liveMB();
    
    @Override public boolean equals(Object o) {
        // No property is compared, so any Job equals any other non-null Job.
        if (o == null || !(o instanceof Job)) {
            return false;
        }
        Job that = (Job)o;
        return true;
    }
    
    @Override public int hashCode() {
        // The hash of an empty array is always 1, so every Job has hash 1.
        return java.util.Arrays.hashCode(new Object[] {});
    }
    
    @Override public java.lang.String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Job").append("{");
        // Always produces Job{}.
        return b.append("}").toString();
    }
}
