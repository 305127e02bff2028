/*
 * Runs one piece of deferred UI work that MainActivity and its callbacks post. The tag decides
 * whether to dispatch a bridge message or command, run a script in the WebView, or start a
 * launcher with the value. Posting it through View.post puts it on the main thread, which WebView
 * calls need.
 */
package com.lorronia.app;

import kotlin.jvm.internal.Intrinsics;

import android.content.Intent;
import android.webkit.WebView;

/**
 * Deferred UI work posted to the main thread, switched on its tag.
 */
public final class UiTask implements Runnable {
    public final int tag;
    public final MainActivity activity;
    /**
     * Its type depends on tag: a String for tags 0 to 5 and an Intent for any other tag; a
     * mismatch throws ClassCastException in run.
     */
    public final Object value;

    public UiTask(MainActivity activity, Object value, int tag) {
        this.tag = tag;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (tag) {
            case 0:
                MainActivity.TffNative.dispatchMessage(activity, (String) value);
                break;

            case 1:
                MainActivity.TffNative.dispatchCommand(activity, (String) value);
                break;

            // Tags 2, 4 and 5 do the same thing; MainActivityCallbacks uses 2 for voice events, 4
            // for safe-area updates and 5 for generic events.
            case 2: {
                WebView wv = activity.webView;
                if (wv != null) {
                    wv.evaluateJavascript((String) value, null);
                } else {
                    // webView is unset when the task runs, and this call always throws, so the
                    // throw null is never reached.
                    Intrinsics.throwUninitializedPropertyAccessException("web");
                    throw null;
                }
                break;
            }

            case 3:
                // Here value is the permission string that the launcher requests.
                activity.cameraPermissionLauncher.launch((String) value);
                break;

            case 4: {
                WebView wv = activity.webView;
                if (wv != null) {
                    wv.evaluateJavascript((String) value, null);
                    break;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("web");
                    throw null;
                }
            }

            case 5: {
                WebView wv = activity.webView;
                if (wv != null) {
                    wv.evaluateJavascript((String) value, null);
                    break;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("web");
                    throw null;
                }
            }

            default:
                // Any tag above 5 treats value as the Intent to launch.
                activity.settingsLauncher.launch((Intent) value);
                break;
        }
    }
}
