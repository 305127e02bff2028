/*
 * Reports multi-process mode only after three checks pass in order: the parent's support check,
 * androidx's MULTI_PROCESS flag and the query feature; only then are the provider's statics asked.
 */
package webview.compat;

public final class MultiProcessFeature extends NoFrameworkFeature {
    /**
     * Asks the WebView APK whether multi-process mode is enabled.
     */
    @Override
    public final boolean isSupported() {
        if (!super.isSupported()) {
            return false;
        }
        if (androidx.webkit.WebViewFeature.isFeatureSupported(androidx.webkit.WebViewFeature.MULTI_PROCESS)) {
            // MULTI_PROCESS is reported but the query is not available, so this throws instead of
            // returning false.
            if (!MultiProcessQueryFeature.INSTANCE.isSupported()) {
                throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
            }
            return ProviderLoader.PROVIDER_FACTORY.getStatics().isMultiProcessEnabled();
        } else {
            return false;
        }
    }

    public MultiProcessFeature(int version, String name, String boundaryName) {
        super(version, name, boundaryName);
    }
}
