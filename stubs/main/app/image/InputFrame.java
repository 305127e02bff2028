package app.image;

import android.graphics.Bitmap;

/** ML Kit's InputImage: a bitmap and how far it is rotated. */
public final class InputFrame {
    public final Bitmap bitmap;
    public final int rotationDegrees;

    private InputFrame(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputFrame fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputFrame(bitmap, rotationDegrees);
    }
}
