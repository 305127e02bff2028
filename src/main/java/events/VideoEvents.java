package events;

import android.os.Handler;

import androidx.media3.exoplayer.video.VideoRendererEventListener;

/** Media3's VideoRendererEventListener.EventDispatcher: the listener and the handler it is called on. */
public class VideoEvents {
    public Handler handler;
    public VideoRendererEventListener listener;
}
