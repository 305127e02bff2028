package com.lorronia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start (job 1) and the bridge's settings round trip (job 4), as the page reaches them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsThePageWithTheBridgeAndHandsBackToThePage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("https://appassets.androidplatform.net/index.html", shadowOf(activity.webView).getLastLoadedUrl());
        MainActivity.TffNative bridge = (MainActivity.TffNative) shadowOf(activity.webView).getJavascriptInterface("TFFNative");
        JSONObject insets = new JSONObject(bridge.insets());
        assertEquals(0, insets.getInt("top"));
        assertTrue(insets.has("left"));
        // Back asks the page first: an answer of true keeps the activity, anything else goes back or ends it.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("__tffBack"));
        new BackNavigationCallback(activity).onReceiveValue("true");
        assertFalse(activity.isFinishing());
        new BackNavigationCallback(activity).onReceiveValue("null");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void prefsStoredThroughTheBridgeAreReadBack() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("200 {\"theme\":\"dark\"}", PageStandIn.bridge(activity, 1, "POST", "/prefs", "{\"theme\":\"dark\"}"));
        assertEquals("200 {\"theme\":\"dark\",\"size\":2}", PageStandIn.bridge(activity, 2, "POST", "/prefs", "{\"size\":2}"));
        assertEquals("200 {\"theme\":\"dark\",\"size\":2}", PageStandIn.bridge(activity, 3, "GET", "/prefs", null));
        assertEquals(400, Integer.parseInt(PageStandIn.bridge(activity, 4, "POST", "/prefs", "not json").split(" ")[0]));
        assertNotNull(PageStandIn.bridge(activity, 5, "GET", "/tools", null));
    }
}
