package S0;

import android.media.session.MediaSession;
import android.os.Bundle;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;

/** media3's ConnectionState as the controller applies it. */
public final class k_2 {
    public int a, b;
    public o_2 c;
    public Object e;
    public Set f, g, k;
    public Bundle h;
    public PlayerInfo j;
    public List l;
    public MediaSession.Token m;
    public ImmutableList n;

    /** media3's PlayerInfo: c is its session position. */
    public static final class PlayerInfo {
        public B1 c;

        public PlayerInfo e(B1 position) {
            PlayerInfo copy = new PlayerInfo();
            copy.c = position;
            return copy;
        }
    }
}
