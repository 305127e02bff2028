/*
 * Native speech-to-text bindings, used through INSTANCE. open returns a handle, run transcribes
 * float samples with an int language code into bytes, and close releases it. version and lastError
 * need no handle.
 */
package com.lorronia.app.voice;

import app.session.ModelUnloader;

import loading.ModelRef;

public final class SttNative {
    public static final SttNative INSTANCE = new SttNative();

    public static final ModelRef runtime = new ModelRef(new ModelUnloader(3));

    public final native String version();

    public final native String lastError();

    public final native long open(String modelPath, int threads);

    public final native void close(long handle);

    public final native byte[] run(long handle, float[] samples, int language);
}
