package webview.compat;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AlgorithmicDarkeningFeature extends WebViewFeature{
    public AlgorithmicDarkeningFeature() {
        super("ALGORITHMIC_DARKENING", "ALGORITHMIC_DARKENING");
    }

    @Override
    public final boolean isSupportedByFramework() {
        // This only reports the framework API level. It does not consult the WebView APK.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /** Below this SDK level, support also depends on the WebView package version. */
    private static final int BEFORE_NATIVE_SDK_LEVEL = Build.VERSION_CODES.Q;

    @Override
    public final boolean isSupported() {
        boolean apiSupported = super.isSupported();
        // The package version is checked only when the APK already reports the feature and the SDK
        // is below Q. At Q and above, the boundary answer stands alone.
        if (apiSupported && Build.VERSION.SDK_INT < BEFORE_NATIVE_SDK_LEVEL) {
            // Older SDK levels need WebView package major version 105 or later.
            return getWebViewPackageVersion() >= 105;
        }
        return apiSupported;
    }

    /**
     * \A anchors the match at the start of the whole name, so "105.0.1" yields 105. A name that
     * starts with a non-digit yields no match.
     */
    public final Pattern VERSION_PATTERN = Pattern.compile("\\A\\d+");

    /** Leading version number of the current WebView package, or 0 if there is none. */
    private int getWebViewPackageVersion() {
        // getCurrentWebViewPackage exists from O; below it, as with no current WebView package, this
        // returns 0, which always fails the 105 check.
        PackageInfo packageInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WebView.getCurrentWebViewPackage() : null;
        if (packageInfo == null) {
            return 0;
        }
        Matcher matcher = VERSION_PATTERN.matcher(packageInfo.versionName);
        if (!matcher.find()) {
            return 0;
        }
        return Integer.parseInt(packageInfo.versionName.substring(matcher.start(), matcher.end()));
    }
}
