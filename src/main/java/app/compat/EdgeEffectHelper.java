/*
 * Gives EdgeEffect distance calls one form across API levels: from 31 the platform methods answer,
 * while below it distance is always 0 and a pull calls onPull and returns the whole requested
 * delta.
 */
package app.compat;

import android.os.Build;
import android.widget.EdgeEffect;

public abstract class EdgeEffectHelper {
    public static float getDistance(EdgeEffect edgeEffect) {
        if (Build.VERSION.SDK_INT >= 31) {
            return edgeEffect.getDistance();
        }
        return 0.0f;
    }

    public static float onPullDistance(EdgeEffect edgeEffect, float f, float f2) {
        if (Build.VERSION.SDK_INT >= 31) {
            return edgeEffect.onPullDistance(f, f2);
        }
        edgeEffect.onPull(f, f2);
        return f;
    }
}
