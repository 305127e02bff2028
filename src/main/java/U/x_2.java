package U;

import android.view.Surface;

/** media3's ExoPlayerImpl as the session's player tasks call it. */
public abstract class x_2 {
    public Object M_3;

    public abstract void s0();

    public abstract void m0(Surface surface);

    public abstract void b0(int width, int height);

    public abstract void l0(M.Y_2 value);
}
