package codec;

import android.os.Bundle;

import androidx.media3.decoder.CryptoInfo;

/** Media3's MediaCodecBufferEnqueuer: queues input buffers to a MediaCodec. */
public interface InputQueue {
    void onReady();

    void queueInput(int index, int size, long timeUs, int flags);

    void queueSecureInput(int index, CryptoInfo info, long timeUs, int flags);

    void flush(Bundle parameters);

    void flush();

    void shutdown();
}
