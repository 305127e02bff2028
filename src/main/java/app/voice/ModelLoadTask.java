/*
 * Runs one of four VoiceEngine jobs picked by kind at construction. Kind 0 calls ensureSttLoaded,
 * 1 calls finishListening(false), 2 calls unloadIfIdle, and any other value unpacks the bundled
 * parakeet-en-q4 speech model.
 */
package app.voice;

import android.util.Log;

public final class ModelLoadTask implements Runnable {
    public final int kind;
    public final VoiceEngine engine;

    public ModelLoadTask(VoiceEngine voiceEngine, int kind) {
        this.kind = kind;
        this.engine = voiceEngine;
    }

    // Failures of the engine calls are ignored; only the bundled model unpack is logged.
    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                try {
                    this.engine.ensureSttLoaded();
                } catch (Throwable t) {
                }
                break;
            case 1:
                try {
                    this.engine.finishListening(false);
                } catch (Throwable t) {
                }
                break;
            case 2:
                try {
                    this.engine.unloadIfIdle();
                } catch (Throwable t) {
                }
                break;
            default: {
                VoiceEngine voiceEngine = this.engine;
                Object result;
                try {
                    // Success gives Unit, a missing catalog entry gives null, and any throwable is
                    // wrapped as a Result failure. The throwable, if any, is then extracted for
                    // the warning below.
                    ModelSpec model = ModelCatalog.findModel(ModelCatalog.parakeetModels, "parakeet-en-q4");
                    if (model != null) {
                        voiceEngine.ensureSttBundled(model);
                        result = kotlin.Unit.INSTANCE;
                    } else {
                        result = null;
                    }
                } catch (Throwable t) {
                    result = new kotlin.Result.Failure(t);
                }
                Throwable throwable = x2.c_2.a(result);
                if (throwable != null) {
                    Log.w("TFFVoice", "unpacking the bundled speech model failed", throwable);
                }
                break;
            }
        }
    }
}
