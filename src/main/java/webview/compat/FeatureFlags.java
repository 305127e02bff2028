package webview.compat;

import java.util.Arrays;
import java.util.HashSet;

/** Container for WebView feature flags. */
public abstract class FeatureFlags {
    /** Collection of currently supported android webview features. */
    public static final HashSet<String> SUPPORTED_FEATURES =
            new HashSet<>(
                    Arrays.asList(
                            ProviderLoader.PROVIDER_FACTORY.getSupportedFeatures()));}
