// The application Robolectric runs the app in (robolectric.properties): Android's own, plus the device parts
// Robolectric lacks, installed before the app starts (the AndroidKeyStore stand-in).
package com.lorronia.app;

import android.app.Application;

public class StandInApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        StandInKeyStore.install();
    }
}
