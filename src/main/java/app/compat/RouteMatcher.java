package app.compat;

/** The paths the built-in exporter (ExportService) answers: the export jobs and the scene analysis. */
public final class RouteMatcher {
    private RouteMatcher() {
    }

    public static boolean isExport(String path) {
        return path.equals("/export") || path.startsWith("/export/");
    }

    public static boolean isSceneAnalysis(String path, String query) {
        return path.equals("/fx/scene/analyze") || path.equals("/fx/scene/data");
    }
}
