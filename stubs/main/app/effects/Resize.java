package app.effects;

/** Stand-in for media3-effect's Presentation (not served): the output picture size. */
public final class Resize {
    public final int width;
    public final int height;

    private Resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static Resize toSize(int width, int height) {
        return new Resize(width, height);
    }
}
