// Stand-in for the phone's recording devices, which Robolectric does not have: a back camera ("0") and a front camera
// ("1") found through camera2, each taking video at 320x240 or 176x144; a microphone that hears a 440 Hz tone at half of
// full scale, handed to AudioRecord in 16-bit, byte or float samples as they come (a read waits for them); and the
// system's screen capture, the projection whose token the screen-capture consent carries (MediaProjectionManager
// makes the app's MediaProjection of it; its virtual display is Robolectric's). MediaRecorder records from them
// (StandInRecorder). StandInSystem installs them on each new device.
package com.lorronia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.RemoteException;
import android.util.Size;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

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
}
