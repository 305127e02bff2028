/*
 * Serves MainActivity's no-argument callbacks. Kind 0 reports whether camera permission is held,
 * and every other kind pushes the player's current state to the page and returns Unit.
 */
package com.lorronia.app;

import functions.ValueProvider;

import kotlin.jvm.internal.Intrinsics;

import app.compat.Registrar;

import app.player.Player;

import android.Manifest;
import android.webkit.WebView;

import kotlin.Unit;

import org.json.JSONObject;

/**
 * Zero-argument callbacks from MainActivity, switched on which one this
 * instance represents.
 */
public final class SupplierCallbacks implements ValueProvider {
    public final int kind;
    public final MainActivity activity;

    public SupplierCallbacks(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object provideValue() {
        MainActivity s = activity;
        switch (kind) {
            case 0:
                return s.hasPermission(Manifest.permission.CAMERA);
            default:
                Player p = s.player;

                if (p != null) {
                    // The state JSON is turned into text and then quoted, so the page function
                    // gets a string it must parse, and the && guard skips the call when the
                    // function is undefined.
                    String js = Registrar.join("window.__tffAudio && window.__tffAudio(", JSONObject.quote(p.toJson().toString()), ")");
                    WebView view;
                    if ((view = s.webView) != null) {
                        // Calls evaluateJavascript directly instead of posting, so this callback
                        // must already run on the UI thread, as WebView requires.
                        view.evaluateJavascript(js, null);
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("web");
                        throw null;
                    }
                    return Unit.INSTANCE;
                } else {
                    // player is unset, and this call always throws.
                    Intrinsics.throwUninitializedPropertyAccessException("player");
                    throw null;
                }
        }
    }
}
