/*
 * Java proxy for a Go response object held by gomobile's Seq under refnum. Every getter and setter
 * crosses into Go, so values are not cached on the Java side. Server.handle and
 * Servermobile.handleExport return these. equals, hashCode and toString all read the four fields
 * afresh on each call.
 */
package com.lorronia.go.servermobile;

import go.Seq;

import java.util.Arrays;

public final class Response implements Seq.Proxy {
    static { Servermobile.touch(); }

    private final int refnum;

    /**
     * Wraps an existing Go object and registers this proxy so Seq tracks its reference.
     */
    public Response(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    /**
     * Creates a new, empty Go-side response and tracks it the same way.
     */
    public Response() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    private static native int __New();

    /**
     * Adds a Go reference when the proxy is handed back across the bridge.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public final native boolean getHandled();

    public final native void   setHandled(boolean v);

    public final native long   getStatus();

    public final native void   setStatus(long v);

    public final native String getHeadersJSON();

    public final native void   setHeadersJSON(String v);

    public final native byte[] getBody();

    public final native void   setBody(byte[] v);

    /**
     * Compares field values, not refnums, so two proxies of different Go objects with identical
     * fields are equal.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Response)) {
            return false;
        }
        Response that = (Response)o;
        if (this.getHandled() != that.getHandled()) {
            return false;
        }
        if (this.getStatus() != that.getStatus()) {
            return false;
        }
        String thisHeadersJSON = this.getHeadersJSON();
        String thatHeadersJSON = that.getHeadersJSON();
        if (thisHeadersJSON == null) {
            if (thatHeadersJSON != null)
            return false;
        } else if (!thisHeadersJSON.equals(thatHeadersJSON)) {
            return false;
        }
        byte[] thisBody = this.getBody();
        byte[] thatBody = that.getBody();
        if (thisBody == null) {
            if (thatBody != null)
            return false;
        } else if (!Arrays.equals(thisBody, thatBody)) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        // deepHashCode hashes the body by content, which matches the Arrays.equals comparison in
        // equals.
        return Arrays.deepHashCode(new Object[] {getHandled(), getStatus(), getHeadersJSON(), getBody()});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Response").append("{");
        b.append("Handled:").append(getHandled()).append(",");
        b.append("Status:").append(getStatus()).append(",");
        b.append("HeadersJSON:").append(getHeadersJSON()).append(",");
        // Appending the byte array prints its identity string, not its bytes.
        b.append("Body:").append(getBody()).append(",");
        return b.append("}").toString();
    }
}
