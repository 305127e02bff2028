package webview.compat;

import java.util.HashSet;

import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

/**
 * A WebView feature that may or may not be supported by the underlying platform, depending on API
 * level or the WebView APK.
 */
public abstract class WebViewFeature implements ConditionallySupportedFeature {
    /** The name of this WebViewFeature. */
    public final String name;
    /** The name of this WebViewFeature in the boundary interface. */
    public final String boundaryName;

    /** Every WebViewFeature constructed so far. */
    public final static HashSet<WebViewFeature> ALL_FEATURES = new HashSet<>();

    /**
     *
     * @param name            the name of this WebViewFeature.
     * @param boundaryName the boundary interface name of this WebViewFeature.
     */
    public WebViewFeature(String name, String boundaryName) {
        // Fields are set before registration so the instance in ALL_FEATURES is already complete.
        // Equality is not overridden here, so constructing the same feature twice adds two
        // entries.
        this.name = name;
        this.boundaryName = boundaryName;
        ALL_FEATURES.add(this);
    }

    /**
     * Returns whether this API is supported on this framework version.
     * @return True if the API is added in the current SDK level.
     */
    public abstract boolean isSupportedByFramework();

    /**
     * @return true if the WebView APK reports this feature's boundary name as supported.
     */
    public boolean isSupported() {
        // The first call reads FeatureFlags.SUPPORTED_FEATURES, which loads ProviderLoader's
        // static provider and copies its feature names once. Later calls reuse that set.
        return BoundaryInterfaceReflectionUtil.containsFeature(
                FeatureFlags.SUPPORTED_FEATURES, boundaryName);
    }
}
