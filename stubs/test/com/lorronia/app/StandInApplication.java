// The application Robolectric runs the app in (robolectric.properties): Android's own, plus what the system does
// for an app that Robolectric does not: the device key store (the AndroidKeyStore stand-in), the system's screens
// (StandInSystem), and binding the app's own media session service when the player's controller asks for it. Each
// run is a new app in new folders, so what a library keeps in statics about the last one's folders is let go
// (FileProvider's roots).
package com.lorronia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import androidx.media3.session.MediaSessionService;

import com.lorronia.app.episodes.PlaybackService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class StandInApplication extends Application {
    /** the session service of the run before (a new application each run; media3 keeps sessions by id) */
    static ServiceController<PlaybackService> last;

    @Override public void onCreate() {
        super.onCreate();
        StandInKeyStore.install();
        StandInSystem.install(this);
        try {
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Intent bind = new Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(this, PlaybackService.class.getName());
        if (last != null) last.destroy();
        last = Robolectric.buildService(PlaybackService.class, bind).create();
        StandInSystem.services.put(PlaybackService.class.getName(), last);
        PlaybackService service = last.get();
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(this, PlaybackService.class), service.onBind(bind));
    }
}
