/*
 * A player task acts on a player wrapper for one controller.
 */
package S0;

/** media3's ControllerPlayerTask. */
public interface i1_2 {
    void a(u1_2 player, p0 controller);
}
