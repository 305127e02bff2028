// Stand-in for the page's script engine, as far as the scripts the app sends go: Robolectric's WebView keeps only
// the last one, while the page runs every one. This shadow (robolectric.properties) keeps each, in order, for the
// page stand-in: the replies to bridge calls and the pushes (player state, voice, export and upload events). As a
// WebView does, it tells the client when a page it loads starts and finishes (Robolectric's tells it neither).
package com.lorronia.app;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class StandInWebView extends ShadowWebView {
    @RealObject WebView view;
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

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getWebViewClient() == null) return;
            getWebViewClient().onPageStarted(view, url, null);
            getWebViewClient().onPageFinished(view, url);
        });
    }
}
