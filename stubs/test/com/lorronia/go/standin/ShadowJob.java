// Stand-in for a Go tracking job (trackmobile.Job; libgojni.so is not here). It does no feature tracking: for each
// luma frame pushed it takes the frame's centre of brightness above its darkest level (a bright subject on any plain
// background) as the camera's position (-0.5 .. 0.5 of the frame), reports progress through the app's Progress, and
// finish() gives the solve: the job's spec with that camera path.
package com.lorronia.go.standin;

import com.lorronia.go.trackmobile.Job;
import com.lorronia.go.trackmobile.Progress;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Job.class, isInAndroidSdk = false)
public class ShadowJob {
    JSONObject spec;
    Progress progress;
    final JSONArray camera = new JSONArray();
    volatile boolean cancelled;

    @Implementation protected void __constructor__(String json) throws Exception { spec = new JSONObject(json); }

    @Implementation protected void start(Progress p) {
        progress = p;
        p.update("tracking", 0);
    }

    @Implementation protected void pushLuma(byte[] luma, long width, long height, long stride, double t) throws Exception {
        if (cancelled) throw new IllegalStateException("cancelled");
        double sum = 0, sx = 0, sy = 0;
        int darkest = 255;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width && y * stride + x < luma.length; x++) darkest = Math.min(darkest, luma[(int) (y * stride + x)] & 0xff);
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width && y * stride + x < luma.length; x++) {
                int v = (luma[(int) (y * stride + x)] & 0xff) - darkest;
                sum += v;
                sx += v * x;
                sy += v * y;
            }
        }
        camera.put(new JSONObject().put("t", t).put("x", sum > 0 ? (sx / sum + 0.5) / width - 0.5 : 0).put("y", sum > 0 ? (sy / sum + 0.5) / height - 0.5 : 0));
        double window = spec.optDouble("duration") > 0 ? spec.optDouble("duration") : spec.optDouble("fileDuration");
        progress.update("tracking", window > 0 ? (t - spec.optDouble("start")) / window : 0);
    }

    @Implementation protected String finish() throws Exception {
        if (camera.length() == 0) throw new IllegalStateException("no frames to solve");
        return new JSONObject(spec.toString()).put("engine", "stand-in").put("frames", frames()).put("seconds", seconds())
                .put("camera", camera).toString();
    }

    @Implementation protected void cancel() { cancelled = true; }

    @Implementation protected long frames() { return camera.length(); }

    @Implementation protected double seconds() {
        int n = camera.length();
        return n == 0 ? 0 : camera.optJSONObject(n - 1).optDouble("t") - camera.optJSONObject(0).optDouble("t");
    }
}
