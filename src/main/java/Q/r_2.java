package Q;

import androidx.media3.common.util.ParsableByteArray;

/** media3's SEI consumer: takes the SEI payload at a time. */
public interface r_2 {
    void h(long timeUs, ParsableByteArray buffer);
}
