/*
 * Exercises RecordApi on a Robolectric-built MainActivity in two ways: through PageStandIn.bridge,
 * whose answers are "status body" strings, and by calling the service's handle method directly
 * through route, which returns an HttpResponse. Each test first grants permissions on the
 * application's shadow. It then drives takes by advancing ShadowSystemClock between start and
 * stop, so a take's length is exactly the time advanced. Answers from sources, levels, start,
 * stop, status, permission and preview are checked, and so are the files a take leaves in the
 * app's media directory or removes.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;

import app.export.HttpResponse;

import com.lorronia.app.MainActivity;
import com.lorronia.app.PageStandIn;
import com.lorronia.app.StandInSystem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

import kotlin.Pair;

/**
 * Recording, with the phone's devices (StandInDevices: a back and a front camera, a microphone that hears a tone
 * at half of full scale), its MediaRecorder (StandInRecorder) and the system's answers (StandInSystem). A take lasts
 * as long as the device's clock runs between its start and its stop.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordApiTest {
    /**
     * The microphone's id as /record/sources lists it; level queries and the start body's audio
     * field name it this way.
     */
    static final String MIC = "audio:system-default";

    /**
     * The first three characters are the status and the JSON starts at index 4, after one space:
     * "200 {\"state\":\"idle\"}" gives 200 and {"state":"idle"}. Passing the answer as the message
     * shows the whole reply when the status differs.
     */
    static JSONObject json(String answer, int status) throws Exception {
        assertEquals(answer, status, Integer.parseInt(answer.substring(0, 3)));
        return new JSONObject(answer.substring(4));
    }

    /**
     * The same status check for a response from route, where status and body are separate fields.
     */
    static JSONObject json(HttpResponse r, int status) throws Exception {
        assertEquals(r.body, status, r.status);
        return new JSONObject(r.body);
    }

    /**
     * The activity is set up first, then only the listed permissions are granted; with no
     * arguments nothing is granted, which the permission and preview tests rely on.
     */
    static MainActivity phone(String... granted) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(a.getApplication()).grantPermissions(granted);
        return a;
    }

    /**
     * Reads the microphone's reading in dB from the levels map of /record/levels, keyed by the
     * same id that was asked for.
     */
    static double level(MainActivity a, int id) throws Exception {
        return json(PageStandIn.bridge(a, id, "GET", "/record/levels?id=" + MIC, null), 200).getJSONObject("levels").getDouble(MIC);
    }

    /**
     * Skips the bridge and calls handle directly; a null body stays null rather than becoming an
     * empty object, and the query is passed raw, as in "which=location".
     */
    static HttpResponse route(MainActivity a, String method, String path, String query, String body) throws Exception {
        return ((RecordApi) a.endpoints.recordService).handle(method, path, query, body == null ? null : new JSONObject(body), null);
    }

    @Test
    public void recordsTheCameraWithTheMicrophoneThroughTheBridge() throws Exception {
        MainActivity a = phone(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        JSONObject sources = json(PageStandIn.bridge(a, 1, "GET", "/record/sources", null), 200);
        // Comparing the whole string also pins the key order, and it pins the back camera's
        // 320x240 size, which the probed file must match later.
        assertEquals("{\"id\":\"camera:0\",\"kind\":\"camera\",\"name\":\"Back camera\",\"width\":320,\"height\":240,\"still\":true}",
                sources.getJSONArray("cameras").getJSONObject(0).toString());
        assertEquals("Front camera", sources.getJSONArray("cameras").getJSONObject(1).getString("name"));
        assertEquals("audio:system-default", sources.getJSONArray("audio").getJSONObject(0).getString("id"));
        assertEquals("granted", sources.getJSONArray("permissions").getJSONObject(2).getString("state"));
        // the meter listens to the microphone until a take starts
        double db = -120;
        // Polls until the reading leaves -120, the value this loop treats as nothing heard yet,
        // using the numbers 2 to 499 for at most 498 tries.
        for (int id = 2; db == -120 && id < 500; id++) db = level(a, id);
        // A tone at half of full scale reads 20·log10(0.5) ≈ -6.02 dB.
        assertEquals(-6.02, db, 0.01);
        // The name holds a slash and spaces; the file-name check below expects them to collapse
        // into single hyphens.
        JSONObject take = json(PageStandIn.bridge(a, 600, "POST", "/record/start", "{\"source\":\"camera:0\",\"audio\":\"audio:system-default\",\"name\":\"Beach / day 1\"}"), 200);
        assertEquals("recording", take.getString("state"));
        File file = new File(take.getString("path"));
        assertEquals(new File(a.getFilesDir(), "media"), file.getParentFile());
        // "Beach / day 1" becomes "Beach-day-1", then eight digits, a hyphen, six digits and .mp4,
        // because a camera is the picture source.
        assertTrue(file.getName(), file.getName().matches("Beach-day-1-\\d{8}-\\d{6}\\.mp4"));
        assertEquals(take.getString("path"), json(PageStandIn.bridge(a, 601, "GET", "/record/status", null), 200).getString("path"));
        // two seconds later: the meter reads the recorder, and the take is two seconds of the camera's picture
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        assertEquals(-6.02, level(a, 602), 0.01);
        JSONObject done = json(PageStandIn.bridge(a, 603, "POST", "/record/stop", "{}"), 200);
        assertEquals(file.getPath(), done.getString("path"));
        // A tolerance of 0.5 s absorbs where the take's start and stop fall relative to the clock
        // advance.
        assertEquals(2, done.getDouble("seconds"), 0.5);
        // /probe reads the written file back, so the 320x240 size and 30 fps come from the file
        // itself and not from the stop answer.
        JSONObject probed = json(PageStandIn.bridge(a, 604, "POST", "/probe", "{\"paths\":[\"" + file + "\"]}"), 200).getJSONArray("items").getJSONObject(0);
        assertEquals("video 320x240 at 30.0", probed.getString("kind") + " " + probed.getInt("width") + "x" + probed.getInt("height") + " at " + probed.getDouble("fps"));
        assertEquals(done.getDouble("seconds"), probed.getDouble("duration"), 0.3);
        assertEquals(file.getParent(), done.getString("dir"));
        // One camera with the microphone leaves nothing out, so stop adds no note.
        assertFalse(done.has("note"));
        assertEquals("idle", json(PageStandIn.bridge(a, 605, "GET", "/record/status", null), 200).getString("state"));
    }

    @Test
    public void startsOnlyWhatCanBeRecordedAndNamesWhatATakeLeavesOut() throws Exception {
        MainActivity a = phone(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // An empty body names no source at all and is answered 400 before anything starts.
        assertEquals("Add the screen, a camera or the microphone first.", json(route(a, "POST", "/record/start", "", "{}"), 400).getString("error"));
        assertEquals("Nothing is recording.", json(route(a, "POST", "/record/stop", "", null), 404).getString("error"));
        // With nothing running, stop is 404 and pause is 409; this call only asserts the status.
        json(route(a, "POST", "/record/pause", "", null), 409);
        // a scene of two cameras, the phone's sound and the microphone records the first camera with the microphone
        String scene = "{\"items\":[{\"kind\":\"camera\",\"ref\":\"camera:0\"},{\"kind\":\"camera\",\"ref\":\"camera:1\"},{\"kind\":\"system\"},{\"kind\":\"mic\"},\"junk\"]}";
        File file = new File(json(route(a, "POST", "/record/scene/start", "", scene), 200).getString("path"));
        // While the scene's take runs, any second start is refused with 409, even one for the
        // microphone alone.
        assertEquals("A recording is already running.", json(route(a, "POST", "/record/start", "", "{\"audio\":\"mic\"}"), 409).getString("error"));
        // 100 ms passes so that the scene's take has something recorded when it stops.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        // The note names both things the scene asked for but the take left out: the second camera
        // and the phone's own sound.
        assertEquals("This phone records one picture with the microphone, so this take has only the first picture source and not the phone's own sound.",
                json(route(a, "POST", "/record/scene/stop", "", null), 200).getString("note"));
        // the microphone alone: a sound of 48 kHz, and a take stopped before anything was heard is no take and leaves no file
        file = new File(json(route(a, "POST", "/record/start", "", "{\"audio\":\"mic\"}"), 200).getString("path"));
        assertTrue(file.getName().endsWith(".m4a"));
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        JSONObject sound = json(route(a, "POST", "/record/stop", "", null), 200).getJSONObject("info");
        // The duration prints as exactly 0.5, matching the 500 ms advanced.
        assertEquals("audio 0.5", sound.getString("kind") + " " + sound.getDouble("duration"));
        assertEquals(48000, sound.getJSONArray("streams").getJSONObject(0).getInt("sampleRate"));
        // No time passes between this start and its stop, which makes the stop fail with 500 and
        // removes the file.
        file = new File(json(route(a, "POST", "/record/start", "", "{\"audio\":\"mic\"}"), 200).getString("path"));
        assertEquals("Nothing was recorded.", json(route(a, "POST", "/record/stop", "", null), 500).getString("error"));
        assertFalse(file.exists());
        // a camera the phone does not have fails the start, and a later start is not refused
        assertEquals(500, route(a, "POST", "/record/start", "", "{\"source\":\"camera:9\"}").status);
        assertEquals("idle", json(route(a, "GET", "/record/status", "", null), 200).getString("state"));
        assertEquals(200, route(a, "POST", "/record/start", "", "{\"source\":\"camera:0\"}").status);
    }

    @Test
    public void permissionsAreAskedOnceThenADenialRefusesTheTake() throws Exception {
        MainActivity a = phone();
        // With allows false, asking is answered with a refusal, as the denied state below shows.
        StandInSystem.allows = false;
        JSONObject denied = json(PageStandIn.bridge(a, 1, "POST", "/record/permission", "{\"which\":\"microphone\"}"), 200);
        ShadowActivity.PermissionsRequest dialog = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, dialog.requestedPermissions[0]);
        assertEquals("denied", denied.getString("state"));
        // canAsk false after one refusal tells the page not to open the dialog again.
        assertFalse(denied.getBoolean("canAsk"));
        // asked once and refused: a take is refused without asking again, and Settings is offered instead
        assertEquals("Microphone is off for The Future Files. Turn it on, then record again.", json(PageStandIn.bridge(a, 2, "POST", "/record/start", "{\"audio\":\"mic\"}"), 403).getString("error"));
        // The last request is still the first dialog, so start refused the take without asking
        // again.
        assertEquals(dialog, shadowOf(a).getLastRequestedPermission());
        assertTrue(json(PageStandIn.bridge(a, 3, "POST", "/record/permission", "{\"which\":\"microphone\",\"action\":\"settings\"}"), 200).getBoolean("opened"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, StandInSystem.lastRequest.getAction());
        // The Settings screen is opened for this app's own package through a package: URI.
        assertEquals("package:com.lorronia.app", StandInSystem.lastRequest.getDataString());
        // the camera is asked through its own dialog; granted, it is granted
        StandInSystem.allows = true;
        assertEquals("granted", json(PageStandIn.bridge(a, 4, "POST", "/record/permission", "{\"which\":\"camera\"}"), 200).getString("state"));
        // Each permission has its own dialog: this request carries CAMERA, not RECORD_AUDIO.
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // An unknown name gets 400 with the name quoted; the screen needs no runtime permission
        // and reports "notneeded".
        assertEquals("There is no permission called \"location\".", json(route(a, "GET", "/record/permission", "which=location", null), 400).getString("error"));
        assertEquals("notneeded", json(route(a, "GET", "/record/permission", "which=screen", null), 200).getString("state"));
    }

    @Test
    public void theScreenIsRecordedAfterConsent() throws Exception {
        // Only the microphone is granted; the screen needs a consent instead, and with allows
        // false the start is refused with 403.
        MainActivity a = phone(Manifest.permission.RECORD_AUDIO);
        StandInSystem.allows = false;
        assertEquals("Screen recording was not allowed.", json(PageStandIn.bridge(a, 1, "POST", "/record/start", "{\"source\":\"screen:this-device\"}"), 403).getString("error"));
        StandInSystem.allows = true;
        File file = new File(json(PageStandIn.bridge(a, 2, "POST", "/record/start", "{\"source\":\"screen:this-device\",\"audio\":\"mic\"}"), 200).getString("path"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertEquals(-6.02, level(a, 4), 0.01);
        JSONObject done = json(PageStandIn.bridge(a, 5, "POST", "/record/stop", null), 200);
        assertEquals(file.getPath(), done.getString("path"));
        // info describes the written file: the screen gives a 320x470 picture, unlike the camera's
        // 320x240.
        assertEquals("video 320x470", done.getJSONObject("info").getString("kind") + " " + done.getJSONObject("info").getInt("width") + "x" + done.getJSONObject("info").getInt("height"));
        assertEquals(done.getDouble("seconds"), done.getJSONObject("info").getDouble("duration"), 0.3);
        assertEquals("idle", json(route(a, "GET", "/record/status", "", null), 200).getString("state"));
    }

    @Test
    public void levelsAndPreviewsAnswerPerSource() throws Exception {
        MainActivity a = phone();
        // The query mixes the microphone, camera:0 encoded with %3A, an unrelated key x and an
        // empty id; only the errors map is checked, which has the ungranted microphone and
        // camera:0 and no entry for the empty id.
        JSONObject levels = json(route(a, "GET", "/record/levels", "id=" + MIC + "&id=camera%3A0&x=1&id=", null), 200);
        assertEquals("{\"audio:system-default\":\"Microphone is off for The Future Files.\",\"camera:0\":\"not in the current source list\"}", levels.getJSONObject("errors").toString());
        // load answers "status mime body": the screen has no preview (501), an audio source is not
        // a previewable source (404), and the camera without CAMERA gives 403.
        assertEquals("501 application/json {\"error\":\"The screen has no preview here.\"}", PageStandIn.load(a, "GET", "/record/preview?id=screen:this-device", null));
        assertEquals("404 application/json {\"error\":\"That source is not on this phone.\"}", PageStandIn.load(a, "GET", "/record/preview?id=audio:system-default", null));
        assertTrue(PageStandIn.load(a, "GET", "/record/preview?id=camera:0", null).startsWith("403 "));
        // Granting after setup is enough; the activity is not rebuilt.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // the camera's still, no wider than asked; the last is served while it is fresh, and while a newer one is taken
        String still = PageStandIn.load(a, "GET", "/record/preview?id=camera:0&w=160", null);
        assertTrue(still, still.startsWith("200 image/jpeg "));
        RecordApi record = (RecordApi) a.endpoints.recordService;
        // stills is keyed by "0", the camera's id without its "camera:" prefix, and each value is
        // a Pair whose second element is the JPEG; it decodes to the asked width of 160.
        byte[] taken = (byte[]) ((Pair) record.stills.get("0")).getSecond();
        assertEquals(160, BitmapFactory.decodeByteArray(taken, 0, taken.length).getWidth());
        // Asked again at once, without w, the same answer comes back from stills and no capture is
        // started.
        assertEquals(still, PageStandIn.load(a, "GET", "/record/preview?id=camera:0", null));
        assertFalse(record.stillBusy.get());
        // After one second the still is no longer fresh: the old one is still served, but
        // stillBusy shows that a new capture has begun.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertEquals(still, PageStandIn.load(a, "GET", "/record/preview?id=camera:0", null));
        assertTrue(record.stillBusy.get());
        // a camera that gives no still: no picture within 4 s
        assertEquals("500 application/json {\"error\":\"The camera did not give a picture.\"}", PageStandIn.load(a, "GET", "/record/preview?id=camera:9", null));
        // An 80x40 JPEG at quality 90 is the input for both rotations.
        Bitmap picture = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // a still is turned upright and no wider than asked
        Bitmap upright = BitmapFactory.decodeStream(new java.io.ByteArrayInputStream(CameraRecorder.rotateAndScaleJpeg(jpeg.toByteArray(), 90, 20)));
        assertEquals(20, upright.getWidth());
        assertEquals(40, upright.getHeight());
        // A width limit of 480 above the picture's 80 does not enlarge it.
        Bitmap small = BitmapFactory.decodeStream(new java.io.ByteArrayInputStream(CameraRecorder.rotateAndScaleJpeg(jpeg.toByteArray(), 0, 480)));
        assertEquals(80, small.getWidth());
    }
}
