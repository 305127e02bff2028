/*
 * Acts as the ValueCallback that receives the page's answer to a back press and reads
 * MainActivity's webView field each time it needs the view, so it always sees the current one.
 */
package com.lorronia.app;

import kotlin.jvm.internal.Intrinsics;

import android.webkit.ValueCallback;
import android.webkit.WebView;

/**
 * Unless the page answered "true", back walks the WebView's history, and from
 * the first page it finishes the activity.
 */
public final class BackNavigationCallback implements ValueCallback {
    public final MainActivity activity;

    public BackNavigationCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(Object value) {
        // The comparison is with this exact string, so null, "false" or any other value counts as
        // not handled.
        if (!Intrinsics.areEqual(value, "true")) {
            MainActivity s = activity;
            WebView view;
            if ((view = s.webView) != null) {
                if (view.canGoBack()) {
                    if ((view = s.webView) != null) {
                        view.goBack();
                        return;
                    }
                    // Reached only if webView became null between the two reads; this call always
                    // throws, so the throw below never runs.
                    Intrinsics.throwUninitializedPropertyAccessException("web");
                    throw null;
                }
                s.finish();
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("web");
                throw null;
            }
        }
    }
}
