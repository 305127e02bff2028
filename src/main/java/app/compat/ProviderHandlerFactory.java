package app.compat;

import androidx.webkit.internal.WebViewGlueCommunicator;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;

/** Fetches the WebView APK's support-library provider factory (the library's fetchGlueProviderFactoryImpl). */
public final class ProviderHandlerFactory {
    private ProviderHandlerFactory() {
    }

    public static InvocationHandler createHandler() throws ClassNotFoundException, IllegalAccessException,
            InvocationTargetException, NoSuchMethodException {
        Class<?> fetcher = Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false,
                WebViewGlueCommunicator.getWebViewClassLoader());
        return (InvocationHandler) fetcher.getDeclaredMethod("createWebViewProviderFactory").invoke(null);
    }
}
