package webview.compat;

/** The APK's multi-process query (the library's WebViewFeatureInternal.MULTI_PROCESS). */
public final class FeatureSupportProvider extends ModelCatalog {
    public static final FeatureSupportProvider INSTANCE = new FeatureSupportProvider();

    private FeatureSupportProvider() {
        super(0, "MULTI_PROCESS", "MULTI_PROCESS_QUERY");
    }
}
