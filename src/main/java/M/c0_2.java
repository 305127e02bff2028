package M;

import java.util.List;

/**
 * media3's Player.Listener as the player's internal listener events (MediaCallbackHandler kinds
 * 12 to 17) call it.
 */
public interface c0_2 {
    void G(Object audioAttributes);

    void q(Object tracks);

    void m(Object cueGroup);

    void w(Object value);

    void C(Object value);

    void H(List cues);
}
