/*
 * Formats every console message as its text plus source and line, e.g. "boom (app.js:12)", and
 * logs it at a level chosen from the message's severity.
 */
package com.lorronia.app;

import kotlin.jvm.internal.Intrinsics;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/** Forwards the page's console messages to logcat under the TFFWeb tag. */
public final class ConsoleLogClient extends WebChromeClient {
    @Override
    public final boolean onConsoleMessage(ConsoleMessage m) {
        Intrinsics.checkNotNullParameter(m, "m");
        String line = m.message() + " (" + m.sourceId() + ":" + m.lineNumber() + ")";
        ConsoleMessage.MessageLevel level = m.messageLevel();
        if (level == null) {
            Log.i("TFFWeb", line);
        } else {
            switch (level) {
                case ERROR -> Log.e("TFFWeb", line);
                case WARNING -> Log.w("TFFWeb", line);
                // LOG, DEBUG, TIP and any other level go to info, the same as a null level.
                default -> Log.i("TFFWeb", line);

            }
        }
        // Returning true tells WebView the client has handled the message.
        return true;
    }
}
