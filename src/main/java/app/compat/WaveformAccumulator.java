package app.compat;

/** Folds one mixed sample into the waveform's per-column minimum and maximum. */
public final class WaveformAccumulator {
    /** The sample's column is index / perColumn, held to the last column: a decoder may give more
     *  samples than the container's duration promised. */
    public static void accumulate(float sample, long index, long perColumn, float[] min, float[] max,
            boolean[] has, int columns) {
        int column = (int) Math.min(columns - 1, index / perColumn);
        if (!has[column]) {
            has[column] = true;
            min[column] = sample;
            max[column] = sample;
        } else {
            if (sample < min[column]) min[column] = sample;
            if (sample > max[column]) max[column] = sample;
        }
    }
}
