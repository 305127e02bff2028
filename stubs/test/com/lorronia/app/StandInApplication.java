// The application Robolectric runs the app in (robolectric.properties): Android's own, plus what the system does
// for an app that Robolectric does not: the device key store (the AndroidKeyStore stand-in), the system's screens
// (StandInSystem), and binding the app's own media session service when the player's controller asks for it. Each
// run is a new app in new folders, so what a library keeps in statics about the last one's folders is let go
// (FileProvider's roots). The remote services' stand-ins are started once (Commons' folder from -Dcommons=DIR, the
// podcasts' from -Dpodcasts=DIR) and the app's settings pointed at them.
package com.lorronia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import androidx.media3.session.MediaSessionService;

import app.api2.ApiProxy;
import app.session.AccountSession;
import app.tasks.TaskDispatcher;
import app.voice.WikimediaSearch;

import com.lorronia.app.episodes.PlaybackService;

import java.io.File;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class StandInApplication extends Application {
    /** the session service of the run before (a new application each run; media3 keeps sessions by id) */
    static ServiceController<PlaybackService> last;
    /** the remote services' stand-ins */
    public static StandInAccountApi account;
    public static StandInDataApi data;
    public static StandInCommons commons;
    public static StandInPodcasts podcasts;

    @Override public void onCreate() {
        super.onCreate();
        StandInKeyStore.install();
        StandInSystem.install(this);
        try {
            if (account == null) {
                account = new StandInAccountApi();
                data = new StandInDataApi(account);
                commons = new StandInCommons(System.getProperty("commons") == null ? null : new File(System.getProperty("commons")));
                podcasts = new StandInPodcasts(System.getProperty("podcasts") == null ? null : new File(System.getProperty("podcasts")));
                System.err.println("[stand-ins] account " + account.base() + ", data " + data.base() + ", commons " + commons.base()
                        + " (" + commons.folder + "), podcasts " + podcasts.base() + " (" + podcasts.folder + ")");
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        AccountSession.apiBases = List.of(account.base());
        ApiProxy.INSTANCE.setHosts(List.of(data.base()));
        WikimediaSearch.apiBase = WikimediaSearch.uploadBase = commons.base();
        TaskDispatcher.podcastApi = podcasts.base();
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
