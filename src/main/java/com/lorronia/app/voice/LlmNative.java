/*
 * Native language-model bindings, used through the shared INSTANCE. openOpts loads a model with
 * its runtime options and returns a handle. That handle is passed to family, chat, abort and
 * close. lastError takes no handle, and runtime wraps a ModelRef built with ModelUnloader(2).
 */
package com.lorronia.app.voice;

import app.session.ModelUnloader;

import loading.ModelRef;

public final class LlmNative {
    public static final LlmNative INSTANCE = new LlmNative();

    public static final ModelRef runtime = new ModelRef(new ModelUnloader(2));

    public final native long openOpts(String modelPath, int contextTokens, int threads,
                         int gpuLayers, int batchTokens, boolean useMmap,
                         boolean useMlock, boolean flashAttention);

    public final native void close(long handle);

    public final native int family(long handle);

    public final native byte[] chat(long handle, String jsonMessages);

    public final native void abort(long handle);

    public final native String lastError();
}
