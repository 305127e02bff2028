// Stand-in for the Go package trackmobile (libgojni.so is not here): names solves, reads them back (the camera path
// thinned by spacing and point count), names and writes the Blender export folder (a camera.py that keyframes the
// solve's camera path, the solve, the placed objects), and "draws" a model sprite (a copy of the photo, with its size).
package com.lorronia.go.standin;

import android.graphics.BitmapFactory;

import com.lorronia.go.trackmobile.Trackmobile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Trackmobile.class, isInAndroidSdk = false)
public class ShadowTrackmobile {
    @Implementation protected static String solveName(String video, double start, double duration) {
        String name = new File(video).getName().replaceAll("\\.[^.]*$", "").replaceAll("[^\\w-]+", "_");
        return String.format(Locale.ROOT, "%s-%08x-%.3f-%.3f.json", name, video.hashCode(), start, duration);
    }

    static JSONObject read(String path) throws Exception {
        File file = new File(path);
        if (!file.isFile()) throw new IllegalStateException("the camera solve is not there any more");
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Implementation protected static String data(String solvePath, double spacing, long points) throws Exception {
        JSONObject solve = read(solvePath);
        JSONArray camera = solve.getJSONArray("camera"), kept = new JSONArray();
        double next = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < camera.length() && (points <= 0 || kept.length() < points); i++) {
            JSONObject key = camera.getJSONObject(i);
            if (key.getDouble("t") < next) continue;
            kept.put(key);
            next = key.getDouble("t") + spacing;
        }
        return new JSONObject().put("solve", solvePath).put("width", solve.opt("width")).put("height", solve.opt("height"))
                .put("frames", camera.length()).put("camera", kept).toString();
    }

    @Implementation protected static String exportFolder(String specJson) throws Exception {
        JSONObject spec = new JSONObject(specJson);
        String name = spec.optString("name");
        if (name.isEmpty()) name = new File(spec.getString("solve")).getName().replaceAll("\\.json$", "");
        read(spec.getString("solve"));
        return new File(spec.getString("base"), name.replaceAll("[^\\w .-]+", "_")).getPath();
    }

    @Implementation protected static String exportBlender(String specJson) throws Exception {
        JSONObject spec = new JSONObject(specJson), solve = read(spec.getString("solve"));
        File dir = new File(exportFolder(specJson));
        dir.mkdirs();
        StringBuilder py = new StringBuilder("import bpy\ncam = bpy.context.scene.camera\n");
        JSONArray camera = solve.getJSONArray("camera");
        for (int i = 0; i < camera.length(); i++) {
            JSONObject key = camera.getJSONObject(i);
            py.append(String.format(Locale.ROOT, "cam.location = (%.4f, %.4f, 0.0)\ncam.keyframe_insert('location', frame=%d)\n",
                    key.getDouble("x"), -key.getDouble("y"), Math.round(key.getDouble("t") * solve.optDouble("fps", 30)) + 1));
        }
        Files.write(new File(dir, "camera.py").toPath(), py.toString().getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "solve.json").toPath(), solve.toString().getBytes(StandardCharsets.UTF_8));
        JSONArray files = new JSONArray().put("camera.py").put("solve.json");
        JSONArray placed = spec.optJSONArray("placed");
        if (placed != null && placed.length() > 0) {
            Files.write(new File(dir, "placed.json").toPath(), placed.toString().getBytes(StandardCharsets.UTF_8));
            files.put("placed.json");
        }
        return new JSONObject().put("dir", dir.getPath()).put("files", files).toString();
    }

    @Implementation protected static String modelSprite(String photo, String outDir) throws Exception {
        File in = new File(photo == null ? "" : photo);
        if (!in.isFile()) return new JSONObject().put("status", 404).put("error", "no photo at " + photo).toString();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(in.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return new JSONObject().put("status", 415).put("error", in.getName() + " is not a picture").toString();
        }
        File out = new File(outDir, in.getName().replaceFirst("(\\.[^.]*)?$", "-sprite$1"));
        out.getParentFile().mkdirs();
        Files.copy(in.toPath(), out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return new JSONObject().put("path", out.getPath()).put("width", bounds.outWidth).put("height", bounds.outHeight).toString();
    }
}
