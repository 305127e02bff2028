package U0;

/**
 * Stand-in for media3-transformer's TransformerInternal (not served): the progress of a running
 * export. A: released; r: the lock y and z are read under; y: progress state (0 not started,
 * 2 available); z: percent done.
 */
public final class TransformerInternal {
    public volatile boolean A;
    public final Object r = new Object();
    public int y;
    public int z;
}
