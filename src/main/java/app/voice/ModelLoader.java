package app.voice;

import kotlin.jvm.internal.Intrinsics;

// Loads the language model under the engine's lock: falls back to the lighter model, asks for
// its download on an unmetered network, and waits up to 45 s for enough free memory.
public final class ModelLoader implements H2.a_2 {

    public final VoiceEngine owner;
    public final boolean lighterOnly;

    public ModelLoader(VoiceEngine owner, boolean lighterOnly) {
        this.owner = owner;
        this.lighterOnly = lighterOnly;
    }

    // Returns the handle of the loaded model.
    @Override
    public final Object a() {
        try {
            long llmHandle;
            VoiceEngine voiceEngine = this.owner;
            // The whole check, unload and load runs under voiceEngine.lock, so llmHandle and
            // loadedLlmId change together.
            synchronized (voiceEngine.lock) {
                llmHandle = voiceEngine.llamaHandle;
                // A loaded model is reused unless lighterOnly is set and the loaded one is not the lighter
                // model.
                if (llmHandle == 0 || (lighterOnly && !Intrinsics.areEqual(voiceEngine.loadedLlmId, ModelCatalog.lighterGemmaModel.modelId))) {
                    // With lighterOnly, only the lighter model will do.
                    if (voiceEngine.llamaHandle != 0) {
                        voiceEngine.unloadLlm();
                    }
                    String llmError;
                    // This runs only when nothing usable is installed. It fails unless the lighter
                    // model is installed, or, without lighterOnly, the saved model is installed and fits
                    // in RAM.
                    if (voiceEngine.runnableLlms(lighterOnly).isEmpty()) {
                        ModelSpec lighter = ModelCatalog.lighterGemmaModel;
                        ModelSpec saved;
                        if (!voiceEngine.isInstalled(lighter) && (lighterOnly
                                || (saved = ModelCatalog.findModel(ModelCatalog.gemmaModels, voiceEngine.savedLlmId())) == null
                                || !voiceEngine.fitsRam(saved) || !voiceEngine.isInstalled(saved))) {
                            if (voiceEngine.hasUnmeteredNetwork()) {
                                try {
                                    voiceEngine.install("llm", lighter.modelId);
                                } catch (Throwable t) {
                                }
                            }
                            // The download request is only started here. This path always throws,
                            // with a message chosen by network state.
                            throw new NotInstalledException(voiceEngine.hasUnmeteredNetwork()
                                    ? "Future is getting its lighter model for this phone (0.7 GB, on Wi-Fi). Ask again in a minute."
                                    : "Future's model downloads on Wi-Fi — it starts by itself once this phone is on Wi-Fi.");
                        }
                    }
                    // Passes run about 1.5 s apart. Reaching 45 s takes roughly 31 passes, more if
                    // loading attempts take time.
                    long startMs = System.currentTimeMillis();
                    voiceEngine.freeMemory("before Future's model loads");
                    int checks = 0;
                    llmError = "";
                    WAIT:
                    while (true) {
                        long waitedMs = System.currentTimeMillis() - startMs;
                        // Free memory is re-checked on every pass.
                        long freeNow = voiceEngine.availableMemory();
                        for (ModelSpec candidate : voiceEngine.runnableLlms(lighterOnly)) {
                            // After 6 s, once the lighter model is installed, only it is tried (unless lighterOnly).
                            if (waitedMs > 6000L && !candidate.modelId.equals(ModelCatalog.lighterGemmaModel.modelId)
                                    && voiceEngine.isInstalled(ModelCatalog.lighterGemmaModel) && !lighterOnly) {
                                continue;
                            }
                            kotlin.Pair gate = voiceEngine.planLoad(candidate, freeNow);
                            LlmPlan plan = (LlmPlan) gate.getFirst();
                            llmError = (String) gate.getSecond();
                            if (plan != null) {
                                // Loads run one at a time.
                                synchronized (voiceEngine.llmLock) {
                                    llmHandle = voiceEngine.loadLlm(plan);
                                }
                                if (llmHandle != 0) {
                                    if (checks > 0) {
                                        VoiceEngine.logDiag("model", "ready after waiting " + waitedMs + " ms for memory (" + checks + " checks)");
                                    }
                                    break WAIT;
                                }
                                // A plan that fails to load records the engine's error, and the
                                // next candidate is tried.
                                llmError = voiceEngine.llmError;
                            }
                        }
                        // The lighter model's download is requested at most once, on the first
                        // pass.
                        if (checks == 0 && !voiceEngine.isInstalled(ModelCatalog.lighterGemmaModel) && voiceEngine.hasUnmeteredNetwork()) {
                            try {
                                voiceEngine.install("llm", ModelCatalog.lighterGemmaModel.modelId);
                            } catch (Throwable t) {
                            }
                        }
                        // The limit is checked after the candidates are tried, so the pass that
                        // reaches 45 s still gets a load attempt.
                        if (waitedMs >= 45000L) { // give up after 45 s
                            VoiceEngine.logDiag("model", "not loaded after " + waitedMs + " ms: " + llmError + " — " + voiceEngine.memoryReport());
                            throw new NotInstalledException("This phone needed its memory for other apps for a while, so Future's model did not start; everything else keeps working.");
                        }
                        if (checks == 0) {
                            VoiceEngine.logDiag("model", "waiting for memory: " + llmError + " — " + voiceEngine.memoryReport());
                        }
                        checks++;
                        // voiceEngine.lock stays held while sleeping, so other users of it also
                        // wait, for up to 45 s.
                        Thread.sleep(1500L);
                        // Memory is freed again every fourth check, which is about every 6 s.
                        if (checks % 4 == 0) {
                            voiceEngine.freeMemory("still waiting for memory");
                        }
                    }
                }
            }
            return llmHandle;
        } catch (Throwable t) {
            // Checked exceptions such as InterruptedException or NotInstalledException leave a()
            // unwrapped.
            throw rethrow(t);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
