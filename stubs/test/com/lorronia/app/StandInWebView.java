// Stand-in for the page's script engine, as far as the scripts the app sends go: Robolectric's WebView keeps only
// the last one, while the page runs every one. This shadow (robolectric.properties) keeps each, in order, for the
// page stand-in: the replies to bridge calls and the pushes (player state, voice, export and upload events).
package com.lorronia.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class StandInWebView extends ShadowWebView {
    /** every script the app evaluated in the page */
    public final List<String> scripts = Collections.synchronizedList(new ArrayList<>());
    /** how many of them the page stand-in has printed, the last one printed, and when it last ran the UI thread */
    public int read;
    public String pushed;
    public long pumped;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
    }
}
