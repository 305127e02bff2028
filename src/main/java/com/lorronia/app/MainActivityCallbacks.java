/*
 * Implements four callback interfaces for MainActivity, and the kind chosen at construction
 * selects what onActivityResult and dispatchEvent do, while the insets and rationale methods
 * ignore it. Activity-result branches write the result into a MainActivity or picker field first
 * and only then count down the matching latch, so a thread released by that latch sees the new
 * value. Picker branches hand the chosen URIs to the media service's picker, reached through
 * MainActivity.endpoints. Insets updates and page events reach the page as scripts wrapped in
 * UiTask and posted to the WebView.
 */
package com.lorronia.app;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import functions.RationaleCheck;
import functions.PageEventSink;

import app.api.ApiHandler;
import app.compat.ApiRouter;
import app.compat.SingletonLists;
import app.compat.Registrar;

import app.api.MediaImporter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Pair;
import kotlin.Unit;

import collections.EmptyLists;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * Callbacks that MainActivity hands out, switched on which callback this
 * instance represents.
 */
public final class MainActivityCallbacks implements ActivityResultCallback, RationaleCheck, PageEventSink, OnApplyWindowInsetsListener {
    /**
     * Picks the branch: 0 writes micGranted, 1 screenCaptureConsent, 2 to 5 picker URIs, 6 the
     * picker's pending flag, and any other value cameraGranted; in dispatchEvent, 8 selects the
     * voice branch.
     */
    public final int kind;
    public final MainActivity activity;

    public MainActivityCallbacks(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object r) {
        switch (kind) {
            case 0: {
                MainActivity m = activity;
                m.micGranted = (Boolean) r;
                CountDownLatch latch = m.micLatch;
                // With no latch set, only the field is updated.
                if (latch != null) {
                    latch.countDown();
                }
            }
            break;

            case 1: {
                MainActivity m = activity;
                ActivityResult result = (ActivityResult) r;
                Intrinsics.checkNotNullParameter(result, "r");
                Intent data = result.getData();
                // Both RESULT_OK and non-null data are required; otherwise
                // screenCaptureConsent is cleared so a value from an earlier launch is not reused.
                if (result.getResultCode() == Activity.RESULT_OK && data != null) {
                    // Keeps the result code and the data Intent together, e.g. (-1, data), since
                    // RESULT_OK is -1.
                    m.screenCaptureConsent = new Pair(result.getResultCode(), data);
                } else {
                    m.screenCaptureConsent = null;
                }
                // Counted down on both paths, so a waiter is released even when consent was not
                // given.
                CountDownLatch latch = m.screenCaptureLatch;
                if (latch != null) {
                    latch.countDown();
                }
            }
            break;

            case 2: {
                MainActivity m = activity;
                Uri uri = (Uri) r;
                ApiRouter api;

                // A null uri becomes EMPTY and any other uri a one-element list, so setUris always
                // receives a list.
                if ((api = m.endpoints) != null) {
                    ((ApiHandler) api.mediaService).picker.setUris(uri != null ? SingletonLists.fromUri(uri) : EmptyLists.EMPTY);
                } else {
                    // endpoints is unset, and this call always throws, so the throw null after it
                    // is never reached.
                    Intrinsics.throwUninitializedPropertyAccessException("endpoints");
                    throw null;
                }
            }
            break;

            case 3: {
                MainActivity m = activity;
                List<Uri> uris = (List<Uri>) r;
                // The multi-select list goes to the picker unchanged.
                Intrinsics.checkNotNullParameter(uris, "uris");
                ApiRouter api;

                if ((api = m.endpoints) != null) {
                    ((ApiHandler) api.mediaService).picker.setUris(uris);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("endpoints");
                    throw null;
                }
            }
            break;

            case 4: {
                MainActivity m = activity;
                Uri uri = (Uri) r;
                ApiRouter api;

                if ((api = m.endpoints) != null) {
                    ((ApiHandler) api.mediaService).picker.setUris(uri != null ? SingletonLists.fromUri(uri) : EmptyLists.EMPTY);
                    // Cases 4 and 5 return where 2 and 3 break; nothing follows the switch, so the
                    // effect is the same.
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("endpoints");
                    throw null;
                }
            }

            case 5: {
                MainActivity m = activity;
                List<Uri> uris = (List<Uri>) r;
                Intrinsics.checkNotNullParameter(uris, "uris");

                ApiRouter api;

                if ((api = m.endpoints) != null) {
                    ((ApiHandler) api.mediaService).picker.setUris(uris);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("endpoints");
                    throw null;
                }
            }

            case 6: {
                MainActivity m = activity;
                boolean ok = (Boolean) r;
                ApiRouter api;

                if ((api = m.endpoints) != null) {
                    MediaImporter pick = ((ApiHandler) api.mediaService).picker;
                    // The flag is stored before the countdown, so whoever awaits the picker's
                    // latch reads the new value.
                    pick.pending = ok;
                    CountDownLatch latch = pick.latch;
                    if (latch != null) {
                        latch.countDown();
                        return;
                    }

                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("endpoints");
                    throw null;
                }
                // Reached when the picker has no latch; the pending flag is still set.
                return;
            }

            // Any kind not matched above, such as 7, lands here and writes cameraGranted.
            default:
                MainActivity m = activity;
                m.cameraGranted = (Boolean) r;
                CountDownLatch latch = m.cameraLatch;
                if (latch != null) {
                    latch.countDown();
                }
                break;

        }
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        MainActivity s = activity;
        Intrinsics.checkNotNullParameter(view, "<unused var>");
        // Combining the two types yields one Insets with the larger value on each edge, so a notch
        // taller than the status bar still counts.
        Insets systemBars = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        Intrinsics.checkNotNullExpressionValue(systemBars, "getInsets(...)");
        Insets ime = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.ime());
        Intrinsics.checkNotNullExpressionValue(ime, "getInsets(...)");
        // Bottom takes the larger of bar and keyboard, e.g. a 48 px navigation bar with an 800 px
        // keyboard open gives 800; the arguments follow top, right, bottom, left order.
        SafeAreaInsets safeArea = new SafeAreaInsets(systemBars.top, systemBars.right, Math.max(systemBars.bottom, ime.bottom), systemBars.left);
        // Stored before the WebView check, so insets that arrive before the WebView exists are
        // still recorded.
        s.insets = safeArea;
        if (s.webView != null) {
            // The safe-area JSON is quoted as a JS string, so the page function receives a string,
            // and the && guard skips the call when the page has not defined it.
            String json = Registrar.join
                    ("window.__applySafeArea && window.__applySafeArea(",
                            JSONObject.quote(s.safeAreaJson()),
                            ")");
            View view1;
            if ((view1 = s.webView) != null) {
                // Posting defers the script to the UI thread's queue, where UiTask tag 4 evaluates
                // it.
                view1.post(new UiTask(s, json, 4));
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("web");
                throw null;
            }
        }
        // The insets are returned unconsumed, so child views still receive them.
        return windowInsetsCompat;
    }

    @Override
    public Object checkRationale(Object it) {
        MainActivity m = activity;
        String p = (String) it;
        Intrinsics.checkNotNullParameter(p, "it");
        // Asks the activity whether a rationale should be shown for permission p and returns the
        // answer boxed as Object.
        return m.shouldShowRequestPermissionRationale(p);
    }

    @Override
    public Object dispatchEvent(Serializable n, Object a) {
        MainActivity m = activity;
        String js;
        switch (kind) {
            // Every kind except 8 takes this branch and sends a generic named event.
            default:
                String name = (String) n;
                String detail = (String) a;
                {
                    Intrinsics.checkNotNullParameter(name, "name");
                    // Both values become JS strings, e.g. name ready and detail ok give
                    // window.__tffEvent && window.__tffEvent("ready","ok").
                    js = "window.__tffEvent && window.__tffEvent(" + JSONObject.quote(name) + "," + JSONObject.quote(detail) + ")";
                    View view = m.webView;
                    // With no WebView yet, the event is dropped without an error.
                    if (view != null) view.post(new UiTask(m, js, 5));
                }
                return Unit.INSTANCE;
            case 8:
                String name0 = (String) n;
                JSONObject event = (JSONObject) a;
                Intrinsics.checkNotNullParameter(name0, "name");
                // The event is appended as raw JSON text, not quoted, so the page receives an
                // object such as {"a":1} as the second argument.
                String js1 = "window.__tffVoice && window.__tffVoice(" + JSONObject.quote(name0) + "," + event + ")";
                View view = m.webView;
                if (view != null) {
                    view.post(new UiTask(m, js1, 2));
                }
                // Both branches return Unit.INSTANCE, so callers get no result.
                return Unit.INSTANCE;
        }
    }
}
