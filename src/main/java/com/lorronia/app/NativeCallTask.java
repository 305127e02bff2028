package com.lorronia.app;

import java.io.Serializable;

/**
 * Runs a bridge call off the JavaScript thread: kind 0 is a text call, any
 * other kind a binary call.
 */
public final class NativeCallTask implements Runnable {
    public final int kind;
    public final String name;
    public final MainActivity activity;
    public final String data;
    public final Serializable payload;
    public final MainActivity.TffNative bridge;
    public final int id;

    /**
     * Parameter n goes to name and parameter name goes to data. Callers must pass them in that
     * order.
     */
    public NativeCallTask(String n, MainActivity activity, String name, Serializable payload, MainActivity.TffNative bridge, int id, int kind) {
        this.kind = kind;
        this.name = n;
        this.activity = activity;
        this.data = name;
        this.payload = payload;
        this.bridge = bridge;
        this.id = id;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                String data = this.data;
                // Kind 0 requires a String payload; any other kind requires byte[]. Anything else
                // fails with ClassCastException.
                String args = (String) this.payload;
                MainActivity.TffNative.runTextCall(name, activity, data, args, bridge, id);
                return;
            }
            default: {
                byte[] body = (byte[]) this.payload;
                MainActivity.TffNative.runBinaryCall(name, activity, this.data, body, bridge, id);
                return;
            }
        }
    }
}
