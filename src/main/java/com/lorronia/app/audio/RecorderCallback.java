package com.lorronia.app.audio;

import app.session.Sink;
import app.voice.AudioSession;
import app.voice.VoiceEngine;

// Appends the microphone's samples to a listening session's buffer; what is past its 30 s is dropped.
public final class RecorderCallback implements Sink {
    public final VoiceEngine engine;
    public final AudioSession session;
    public final int kind;

    public RecorderCallback(VoiceEngine engine, AudioSession session, int kind) {
        this.engine = engine;
        this.session = session;
        this.kind = kind;
    }

    @Override
    public final void accept(float[] chunk, int count) {
        AudioSession session = this.session;
        // The session's monitor guards samples and sampleCount for the readers that copy them.
        synchronized (session) {
            int n = Math.min(count, session.samples.length - session.sampleCount);
            if (n > 0) {
                System.arraycopy(chunk, 0, session.samples, session.sampleCount, n);
                session.sampleCount += n;
            }
        }
    }
}
