package app.voice;

import com.lorronia.app.voice.LlmNative;

// Runs one chat on a loaded model, counting it as active and recording when it last ran.
public final class ChatTask implements H2.a_2 {

    public final VoiceEngine owner;
    public final long handle;
    public final String prompt;

    public ChatTask(VoiceEngine owner, long handle, String prompt) {
        this.owner = owner;
        this.handle = handle;
        this.prompt = prompt;
    }

    @Override
    public final Object a() {
        // The count is raised before the native call and lowered in finally, so it stays balanced
        // when chat throws. lastUsed is updated on failure too.
        owner.activeCount.incrementAndGet();
        try {
            return LlmNative.INSTANCE.chat(handle, prompt);
        } finally {
            owner.lastUsed = System.currentTimeMillis();
            owner.activeCount.decrementAndGet();
        }
    }
}
