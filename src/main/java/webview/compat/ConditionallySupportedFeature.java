package webview.compat;

/** A feature whose support depends on the device (the library's ConditionallySupportedFeature). */
public interface ConditionallySupportedFeature {
    boolean isSupported();
}
