package webview.compat;

import android.webkit.WebView;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

/** The provider used when the WebView APK has no support library glue: it reports no features. */
public final class UnsupportedProviderFactory implements ProviderFactory {
    private static final String MESSAGE = "the WebView APK on this device has no support library glue";

    @Override
    public WebViewProviderBoundaryInterface createWebView(WebView webView) {
        throw new UnsupportedOperationException(MESSAGE);
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        throw new UnsupportedOperationException(MESSAGE);
    }

    @Override
    public String[] getSupportedFeatures() {
        return new String[0];
    }
}
