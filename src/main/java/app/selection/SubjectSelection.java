package app.selection;

import app.cutout.PixelFrame;
import app.cutout.SubjectMask;

import java.util.ArrayList;
import java.util.List;

/**
 * Which subject a cut-out keeps: a box (x1, y1, x2, y2, ascending) and points (x, y, weight; a
 * weight above 0 keeps the subject under the point, one at or below 0 drops it), in the pixels of
 * the picture the prompt was made on, and a text. No model reads text here: a text alone keeps
 * every subject.
 */
public final class SubjectSelection {
    public final double[] box;
    public final List<double[]> points;
    public final String text;

    public SubjectSelection(double[] box, List<double[]> points, String text) {
        this.box = box;
        this.points = points != null ? points : new ArrayList<>();
        this.text = text != null ? text.trim() : "";
    }

    /** The prompt in words, "" when it names nothing. */
    public String prompt() {
        List<String> parts = new ArrayList<>();
        if (box != null) {
            parts.add("box " + box[0] + "," + box[1] + "," + box[2] + "," + box[3]);
        }
        if (!points.isEmpty()) {
            parts.add(points.size() + (points.size() == 1 ? " point" : " points"));
        }
        if (text.length() > 0) {
            parts.add("text \"" + text + "\"");
        }
        return String.join("; ", parts);
    }

    /**
     * The mask of the selected subject(s) at the frame's size. sx and sy turn mask pixels into the
     * prompt's pixels. Without per-subject masks the foreground is kept inside the box.
     */
    public float[] maskFor(PixelFrame frame, double sx, double sy) {
        int w = frame.width;
        int h = frame.height;
        float[] out = new float[w * h];
        if (frame.subjects == null || frame.subjects.isEmpty()) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (inBox(x, y, sx, sy)) out[y * w + x] = frame.mask[y * w + x];
                }
            }
            return out;
        }
        for (SubjectMask s : frame.subjects) {
            if (!selects(s, sx, sy)) continue;
            for (int y = Math.max(0, s.top); y < Math.min(h, s.top + s.height); y++) {
                for (int x = Math.max(0, s.left); x < Math.min(w, s.left + s.width); x++) {
                    out[y * w + x] = Math.max(out[y * w + x], s.alphaAt(x, y));
                }
            }
        }
        return out;
    }

    // Points on the subject add their weight (a dropping point decides at once); a box adds 1 when
    // most of the subject lies in it.
    private boolean selects(SubjectMask s, double sx, double sy) {
        if (box == null && points.isEmpty()) return true;
        double score = 0;
        for (double[] p : points) {
            if (s.alphaAt((int) (p[0] / sx), (int) (p[1] / sy)) <= 0.5f) continue;
            if (p[2] <= 0) return false;
            score += p[2];
        }
        if (box != null) {
            double inside = 0;
            double total = 0;
            for (int y = s.top; y < s.top + s.height; y++) {
                for (int x = s.left; x < s.left + s.width; x++) {
                    float a = s.alphaAt(x, y);
                    total += a;
                    if (inBox(x, y, sx, sy)) inside += a;
                }
            }
            if (total > 0 && inside / total > 0.5) score += 1;
        }
        return score > 0;
    }

    private boolean inBox(int x, int y, double sx, double sy) {
        if (box == null) return true;
        double px = (x + 0.5) * sx;
        double py = (y + 0.5) * sy;
        return px >= box[0] && px <= box[2] && py >= box[1] && py <= box[3];
    }
}
