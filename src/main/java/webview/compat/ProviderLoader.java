/*
 * Builds the process-wide ProviderFactory once, when the class first loads. FeatureFlags reads its
 * feature list from this field, and MultiProcessFeature reads its statics from it.
 */
package webview.compat;

import app.compat.ProviderHandlerFactory;

import app.upload.core.ServiceAdapter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

public abstract class ProviderLoader {
    /**
     * Provider factory backed by the WebView APK's boundary interface, or an unsupported stand-in
     * when the boundary classes cannot be found.
     */
    public static final ProviderFactory PROVIDER_FACTORY;

    static {
        ProviderFactory factory;
        try {
            InvocationHandler handler = ProviderHandlerFactory.createHandler();
            WebViewProviderFactoryBoundaryInterface delegate =
                    BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                            WebViewProviderFactoryBoundaryInterface.class,
                            handler);
            factory = new ServiceAdapter(7, delegate);
        } catch (ClassNotFoundException e) {
            // When the boundary classes are absent, this falls back to an unsupported factory so
            // that class loading still succeeds.
            factory = new UnsupportedProviderFactory();
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            // Other reflection failures abort class initialization, which Java reports as
            // ExceptionInInitializerError on first access.
            throw new RuntimeException(e);
        }
        PROVIDER_FACTORY = factory;}}
