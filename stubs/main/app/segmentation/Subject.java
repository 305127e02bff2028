package app.segmentation;

import java.nio.FloatBuffer;

/** ML Kit's Subject: a width x height confidence mask placed at (startX, startY). */
public final class Subject {
    public final FloatBuffer mask;
    public final int width, height, startX, startY;

    public Subject(FloatBuffer mask, int width, int height, int startX, int startY) {
        this.mask = mask;
        this.width = width;
        this.height = height;
        this.startX = startX;
        this.startY = startY;
    }
}
