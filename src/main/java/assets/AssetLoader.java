package assets;

import java.util.ArrayList;

/**
 * The bundled assets' routes (the library's WebViewAssetLoader, whose matchers are private): the
 * shell's request plane serves a request through the first route matching its authority and path.
 */
public final class AssetLoader {
    public final ArrayList<AssetRoute> handlers = new ArrayList<>();
}
