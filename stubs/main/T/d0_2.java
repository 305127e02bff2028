package T;

/** Stand-in for media3-effect's ScaleAndRotateTransformation (not served): a rotation of the picture in degrees. */
public final class d0_2 {
    public final float rotationDegrees;

    public d0_2(float rotationDegrees) {
        this.rotationDegrees = rotationDegrees;
    }
}
