/*
 * Holds a session token's identity. The constructor keeps only the uid, package name and platform
 * token in a nested Impl, whose accessors a(), h() and o() return them. The version, interface
 * version, session object and extras arguments are accepted but not stored.
 */
package S0;

import android.media.session.MediaSession;
import android.os.Bundle;

/**
 * media3's SessionToken as the controller's connection code (MediaCallbackHandler) builds and
 * reads it.
 */
public final class E1_2 {
    public final Impl a;

    /**
     * Any of the three kept values may be null or any int; they pass to Impl unchecked.
     */
    public E1_2(int uid, int version, int interfaceVersion, String packageName, Object session, Bundle extras, MediaSession.Token token) {
        this.a = new Impl(uid, packageName, token);
    }

    public static final class Impl {
        private final int uid;
        private final String packageName;
        private final MediaSession.Token token;

        Impl(int uid, String packageName, MediaSession.Token token) {
            this.uid = uid;
            this.packageName = packageName;
            this.token = token;
        }

        public int a() {
            return this.uid;
        }

        public String h() {
            return this.packageName;
        }

        public MediaSession.Token o() {
            return this.token;
        }
    }
}
