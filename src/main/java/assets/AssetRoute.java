package assets;

/** One route of the asset loader: https requests on authority under the path prefix (WebViewAssetLoader.PathMatcher). */
public final class AssetRoute {
    public final String authority;
    public final String path;
    public final AssetRouteHandler handler;

    public AssetRoute(String authority, String path, AssetRouteHandler handler) {
        this.authority = authority;
        this.path = path;
        this.handler = handler;
    }
}
