/*
 * Wraps the single integer result code that a session command reports.
 */
package S0;

/** media3's SessionResult. */
public final class C1_2 {
    public final int resultCode;

    public C1_2(int resultCode) {
        this.resultCode = resultCode;
    }
}
