package S0;

import android.content.Context;
import android.media.session.MediaController;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** media3's MediaControllerImplBase as its connection and position code use it. */
public abstract class P_2 {
    public Context d;
    public Collection j;
    public k_2.PlayerInfo n;
    public o_2 v;
    public x_2 a;
    public Object r;
    public Set s, t, u, o;
    public List p, q;
    public E1_2 e, k;
    public MediaController w;
    public IBinder.DeathRecipient g_2;

    /** Whether it is connected. */
    public abstract boolean d();

    /** The player commands both the session and the player allow. */
    public static Set M(Set fromSession, Set fromPlayer) {
        Set both = new HashSet(fromSession);
        both.retainAll(fromPlayer);
        return both;
    }

    /** The layout's buttons whose session command is allowed. */
    public static List U(List layout, Set sessionCommands, Object extras, Set playerCommands) {
        List allowed = new ArrayList();
        for (Object button : layout) {
            y1_2 command = ((b_2) button).a;
            if (command == null || sessionCommands.contains(command)) allowed.add(button);
        }
        return allowed;
    }
}
