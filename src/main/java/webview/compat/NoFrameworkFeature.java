package webview.compat;

/** A feature only the WebView APK can offer: the framework never has it (the library's ApiFeature.NoFramework). */
public class NoFrameworkFeature extends WebViewFeature {
    public final int kind;

    public NoFrameworkFeature(int kind, String name, String boundaryName) {
        super(name, boundaryName);
        this.kind = kind;
    }

    @Override
    public boolean isSupportedByFramework() {
        return false;
    }
}
