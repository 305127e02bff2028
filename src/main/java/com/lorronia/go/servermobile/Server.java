/*
 * Java proxy for a Go server object, built from data and software directories, an API base URL and
 * three host callbacks. handle takes a request as method, URL, headers JSON and body and returns a
 * Response. The other natives configure and query it.
 */
package com.lorronia.go.servermobile;

import go.Seq;

import java.util.Arrays;

public final class Server implements Seq.Proxy {
    static { Servermobile.touch(); }

    private final int refnum;

    public Server(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    /**
     * Builds the Go server and tracks the returned reference, the same way Servermobile.newServer
     * does.
     */
    public Server(String dataDir, String softwareDir, String apiBase, SecretStore secrets, Images images, Emitter emitter) { this.refnum = __NewServer(dataDir, softwareDir, apiBase, secrets, images, emitter); Seq.trackGoRef(refnum, this); }
    private static native int __NewServer(String dataDir, String softwareDir, String apiBase, SecretStore secrets, Images images, Emitter emitter);

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public native void setPageOrigin(String origin);
    public native Response handle(String method, String url, String headersJSON, byte[] body);
    public native String routes();
    public native long loopbackPort();
    public native void startScheduler();

    /**
     * No fields are compared, so any two Server proxies are equal and share one hash.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Server)) {
            return false;
        }
        Server that = (Server)o;
        return true;
    }

    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Server").append("{");
        return b.append("}").toString();
    }
}
