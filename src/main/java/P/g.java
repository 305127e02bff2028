package P;

/** media3's Consumer. */
public interface g {
    void e(Object value);
}
