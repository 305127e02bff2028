package app.compat;

/**
 * The paths the built-in Go exporter answers: /export and /export/… (start, status, cancel), and the
 * scene analysis: /fx/scene/… and the polling of its jobs on the shared /fx/job?key=scene….
 */
public final class RouteMatcher {
    private RouteMatcher() {
    }

    public static boolean isExport(String path) {
        return path.equals("/export") || path.startsWith("/export/");
    }

    public static boolean isSceneAnalysis(String path, String query) {
        return path.startsWith("/fx/scene/")
                || path.equals("/fx/job") && QueryParams.getQueryParam(query, "key").startsWith("scene");
    }
}
