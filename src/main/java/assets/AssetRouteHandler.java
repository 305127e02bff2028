package assets;

import helpers.AssetOpener;

/** Serves a route from the app's assets (WebViewAssetLoader.AssetsPathHandler). */
public final class AssetRouteHandler {
    public final AssetOpener opener;

    public AssetRouteHandler(AssetOpener opener) {
        this.opener = opener;
    }
}
