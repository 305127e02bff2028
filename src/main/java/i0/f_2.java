/*
 * Declares a single conversion from a microsecond time to another long value.
 */
package i0;

/** media3's BinarySearchSeeker.SeekTimestampConverter. */
public interface f_2 {
    long d(long timeUs);
}
