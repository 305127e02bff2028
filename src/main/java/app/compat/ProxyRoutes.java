package app.compat;

/**
 * The paths the built-in Go server answers: edit proxies (/proxy), the Docs tab (/docs…), the Code tab
 * (/code/…), the Upload tab (/upload/…) and the stock searches it serves (/stock/…).
 */
public final class ProxyRoutes {
    private ProxyRoutes() {
    }

    public static boolean matches(String path) {
        return path.equals("/proxy") || path.equals("/docs") || path.startsWith("/docs/")
                || path.startsWith("/code/") || path.startsWith("/upload/") || path.startsWith("/stock/");
    }
}
