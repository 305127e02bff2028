/*
 * Carries what a connecting controller is told. The constructor takes the whole connection picture
 * but stores the two version numbers and the session extras, and toBundle packs those three values
 * into a Bundle.
 */
package app.dispatch;

import android.media.session.MediaSession;
import android.os.Bundle;

import com.google.common.collect.ImmutableList;

/** media3's ConnectionState: what a controller is told when it connects. */
public final class ConnectionState {
    /** Bundle key of the in-process binder. */
    public static final String BINDER_KEY = "in_process_binder";

    public final int libraryVersion, sessionInterfaceVersion;
    public final Bundle sessionExtras;

    public ConnectionState(int libraryVersion, int sessionInterfaceVersion, SessionStub stub, Object sessionActivity,
            ImmutableList customLayout, ImmutableList mediaButtons, ImmutableList commandButtons,
            Object sessionCommands, Object playerCommandsFromSession, Object playerCommandsFromPlayer,
            Object tokenExtras, Bundle sessionExtras, PlayerSnapshot playerInfo, MediaSession.Token platformToken) {
        this.libraryVersion = libraryVersion;
        this.sessionInterfaceVersion = sessionInterfaceVersion;
        this.sessionExtras = sessionExtras;
    }

    public Bundle toBundle(int controllerInterfaceVersion) {
        Bundle bundle = new Bundle();
        // The keys are the literal field names; whoever reads the bundle must use the same strings
        // to get the values back.
        bundle.putInt("libraryVersion", libraryVersion);
        bundle.putInt("sessionInterfaceVersion", sessionInterfaceVersion);
        // putBundle keeps a reference to sessionExtras, so later changes to that object also show
        // here; null extras are stored as null.
        bundle.putBundle("sessionExtras", sessionExtras);
        return bundle;
    }
}
