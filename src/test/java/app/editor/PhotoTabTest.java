package app.editor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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
public class PhotoTabTest {
    @Test
    public void photo() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        byte[] px = new byte[4 * 4 * 4];
        for (int i = 0; i < px.length; i += 4) { px[i] = (byte) 200; px[i + 3] = (byte) 128; }
        File raw = new File(a.getCacheDir(), "px.rgba");
        Files.write(raw.toPath(), px);
        String r = PageStandIn.bridge(a, 1, "POST", "/photo/save?w=4&h=4&name=Sky&library=1", "@" + raw.getPath());
        System.out.println(r);
        android.graphics.Bitmap b = android.graphics.BitmapFactory.decodeFile(new JSONObject(r.substring(4)).getString("path"));
        System.out.println(Integer.toHexString(b.getPixel(1, 1)) + " " + org.robolectric.annotation.GraphicsMode.class);
        shadowOf(a.getContentResolver()).setNextDatabaseIdForInserts(7);
        java.io.ByteArrayOutputStream sink = new java.io.ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(android.net.Uri.parse("content://media/external_primary/images/media/7"), sink);
        r = PageStandIn.bridge(a, 2, "POST", "/photo/library", "{\"mime\":\"image/png\",\"name\":\"x.png\",\"data\":\"data:image/png;base64,iVBORw0KGgo=\"}");
        System.out.println(r);
        System.out.println(shadowOf(a.getContentResolver()).getInsertStatements().size() + " " + sink.size());
        for (Object u : shadowOf(a.getContentResolver()).getInsertStatements()) System.out.println(((org.robolectric.shadows.ShadowContentResolver.InsertStatement) u).getUri());
        System.out.println(shadowOf(a.getContentResolver()).getDeletedUris());
        for (Object u : shadowOf(a.getContentResolver()).getUpdateStatements()) System.out.println(((org.robolectric.shadows.ShadowContentResolver.UpdateStatement) u).getUri() + " " + ((org.robolectric.shadows.ShadowContentResolver.UpdateStatement) u).getContentValues());
    }
}
