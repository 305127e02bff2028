/*
 * Carries the arguments of one bridge call so it can be queued as a Runnable, then forwards them
 * unchanged to TffNative's static text-call or binary-call method.
 */
package com.lorronia.app;

import java.io.Serializable;

/**
 * Runs a bridge call off the JavaScript thread: kind 0 is a text call, any
 * other kind a binary call.
 */
public final class NativeCallTask implements Runnable {
    public final int kind;
    public final String method;
    public final MainActivity activity;
    public final String url;
    /**
     * Its type must match kind: a String for kind 0 and a byte[] for any other kind, or the cast
     * in run throws ClassCastException.
     */
    public final Serializable payload;
    public final MainActivity.TffNative bridge;
    public final int id;

    public NativeCallTask(String method, MainActivity activity, String url, Serializable payload, MainActivity.TffNative bridge, int id, int kind) {
        this.kind = kind;
        this.method = method;
        this.activity = activity;
        this.url = url;
        this.payload = payload;
        this.bridge = bridge;
        this.id = id;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // For a text call the payload holds the argument string.
                String args = (String) this.payload;
                MainActivity.TffNative.runTextCall(method, activity, url, args, bridge, id);
                return;
            }
            default: {
                byte[] body = (byte[]) this.payload;
                MainActivity.TffNative.runBinaryCall(method, activity, url, body, bridge, id);
                return;
            }
        }
    }
}
