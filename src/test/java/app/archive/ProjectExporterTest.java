package app.archive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorronia.app.MainActivity;
import com.lorronia.app.PageStandIn;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProjectExporterTest {
    @Test
    public void export() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        File clip = new File(a.getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), new byte[3 << 20]);
        String project = "{\"name\":\"Trip\",\"media\":[{\"id\":\"m1\",\"name\":\"clip.mp4\",\"path\":\"" + clip.getPath() + "\",\"kind\":\"video\",\"hasAudio\":true}],"
                + "\"tracks\":[{\"kind\":\"video\",\"clips\":[{\"type\":\"media\",\"mediaId\":\"m1\",\"start\":0,\"duration\":2,\"in\":0.5}]}]}";
        String r = PageStandIn.bridge(a, 1, "POST", "/export", "{\"project\":" + project + "}");
        System.out.println(r);
        String job = new JSONObject(r.substring(4)).getString("jobId");
        for (int i = 0; i < 20; i++) {
            r = PageStandIn.bridge(a, 2 + i, "GET", "/export/status?job=" + job, null);
            System.out.println(r);
            shadowOf(Looper.getMainLooper()).idle();
            if (r.contains("done") || r.contains("error")) break;
        }
    }
}
