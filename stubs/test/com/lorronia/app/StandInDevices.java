// Stand-in for the phone's recording devices, which Robolectric does not have: a back camera ("0") and a front camera
// ("1") found through camera2, each taking video at 320x240 or 176x144; a microphone that hears a 440 Hz tone at half of
// full scale, handed to AudioRecord in 16-bit, byte or float samples as they come (a read waits for them); the
// cameras' stills: a repeating request that targets an ImageReader has it hand out the camera's picture (the gradient
// StandInRecorder films) as a JPEG (the shadows Stills and Session, in robolectric.properties); and the
// system's screen capture, the projection whose token the screen-capture consent carries (MediaProjectionManager
// makes the app's MediaProjection of it; its virtual display is Robolectric's). MediaRecorder records from them
// (StandInRecorder). StandInSystem installs them on each new device.
package com.lorronia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Size;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

public final class StandInDevices {
    static final double TONE = 440, LEVEL = 16384;

    static void install(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        CameraManager cameras = app.getSystemService(CameraManager.class);
        for (int facing : new int[]{CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT}) {
            CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(camera).set(CameraCharacteristics.LENS_FACING, facing);
            shadowOf(camera).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                    StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(320, 240)).addOutputSize(new Size(176, 144)).build());
            shadowOf(cameras).addCamera(facing == CameraCharacteristics.LENS_FACING_BACK ? "0" : "1", camera);
        }
        ShadowAudioRecord.setSourceProvider(record -> new Microphone(record.getSampleRate()));
    }

    /** What the microphone hears: its n-th sample at that rate. */
    static short sample(long n, int rate) {
        return (short) Math.round(LEVEL * Math.sin(2 * Math.PI * TONE * n / rate));
    }

    /** The microphone as one AudioRecord reads it. */
    static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        final int rate;
        long next;

        Microphone(int rate) {
            this.rate = rate;
        }

        /** The next samples, once they have been heard. */
        short[] hear(int count) {
            try {
                Thread.sleep(count * 1000L / rate);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            short[] samples = new short[count];
            for (int i = 0; i < count; i++) samples[i] = sample(next++, rate);
            return samples;
        }

        @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            System.arraycopy(hear(size), 0, data, offset, size);
            return size;
        }

        @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            short[] samples = hear(size / 2);
            for (int i = 0; i < samples.length; i++) {
                data[offset + 2 * i] = (byte) samples[i];
                data[offset + 2 * i + 1] = (byte) (samples[i] >> 8);
            }
            return samples.length * 2;
        }

        @Override public int readInFloatArray(float[] data, int offset, int size, boolean blocking) {
            short[] samples = hear(size);
            for (int i = 0; i < size; i++) data[offset + i] = samples[i] / 32768f;
            return size;
        }

        @Override public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
            byte[] bytes = new byte[size];
            int n = readInByteArray(bytes, 0, size, blocking);
            buffer.put(bytes, 0, n);
            return n;
        }
    }

    /** The system's screen projection given with the consent: it shows the screen (not the phone's sound), and its
     *  stop tells the app. */
    public static final class Projection extends IMediaProjection.Stub {
        final List<IMediaProjectionCallback> callbacks = new CopyOnWriteArrayList<>();
        volatile boolean stopped;

        @Override public void start(IMediaProjectionCallback callback) { callbacks.add(callback); }
        @Override public void registerCallback(IMediaProjectionCallback callback) { callbacks.add(callback); }
        @Override public void unregisterCallback(IMediaProjectionCallback callback) { callbacks.remove(callback); }

        @Override public void stop() throws RemoteException {
            stopped = true;
            for (IMediaProjectionCallback callback : callbacks) callback.onStop();
            callbacks.clear();
        }

        @Override public boolean canProjectAudio() { return false; }
        @Override public boolean canProjectVideo() { return true; }
        @Override public boolean canProjectSecureVideo() { return false; }
        @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
        @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        @Override public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) { }
        @Override public int getTaskId() { return -1; }
        @Override public void setTaskId(int id) { }
        @Override public boolean isValid() { return !stopped; }
        @Override public void notifyVirtualDisplayCreated(int id) { }
    }

    /** The ImageReader a camera's stills come through (Robolectric's native one lacks its natives here): the camera's
     *  picture, as a JPEG. */
    @Implements(ImageReader.class)
    public static class Stills {
        static final Map<Surface, ImageReader> readers = Collections.synchronizedMap(new WeakHashMap<>());
        @RealObject ImageReader reader;
        final Surface surface = new Surface();

        @Implementation
        protected Surface getSurface() {
            readers.put(surface, reader);
            return surface;
        }

        @Implementation
        protected void close() {
            readers.remove(surface);
        }

        @Implementation
        protected Image acquireLatestImage() {
            int width = reader.getWidth(), height = reader.getHeight(), f = (int) (SystemClock.elapsedRealtime() * 30 / 1000);
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) pixels[y * width + x] = 0xff000000 | 0x010101 * ((x + y + 4 * f) & 0xff);
            }
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            ByteBuffer bytes = ByteBuffer.wrap(jpeg.toByteArray());
            return new Image() {
                @Override public int getFormat() { return ImageFormat.JPEG; }
                @Override public int getWidth() { return width; }
                @Override public int getHeight() { return height; }
                @Override public long getTimestamp() { return SystemClock.elapsedRealtimeNanos(); }
                @Override public int getTransform() { return 0; }
                @Override public int getScalingMode() { return 0; }
                @Override public void close() { }
                @Override public Plane[] getPlanes() {
                    return new Plane[]{new Plane() {
                        @Override public int getRowStride() { return 0; }
                        @Override public int getPixelStride() { return 0; }
                        @Override public ByteBuffer getBuffer() { return bytes; }
                    }};
                }
            };
        }
    }

    /** A camera's capture session: a repeating request tells each reader it targets that a picture is there. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @Implementation
        @Override protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) throws android.hardware.camera2.CameraAccessException {
            int id = super.setRepeatingRequest(request, callback, handler);
            for (Surface target : request.getTargets()) {
                ImageReader reader = Stills.readers.get(target);
                ImageReader.OnImageAvailableListener listener = reader == null ? null : ReflectionHelpers.getField(reader, "mListener");
                if (listener != null) {
                    ((Executor) ReflectionHelpers.getField(reader, "mListenerExecutor")).execute(() -> listener.onImageAvailable(reader));
                }
            }
            return id;
        }
    }
}
