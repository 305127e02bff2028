/*
 * Provides the one shared instance of a feature that the framework never supports by itself.
 */
package webview.compat;

/** The APK's multi-process query (the library's WebViewFeatureInternal.MULTI_PROCESS). */
public final class MultiProcessQueryFeature extends NoFrameworkFeature {
    public static final MultiProcessQueryFeature INSTANCE = new MultiProcessQueryFeature();

    /**
     * The private constructor keeps INSTANCE the only object.
     */
    private MultiProcessQueryFeature() {
        super(0, "MULTI_PROCESS", "MULTI_PROCESS_QUERY");
    }
}
