package com.lorronia.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import app.analysis.TrackerEndpoints;
import app.api.ApiHandler;
import app.api.MediaImporter;
import app.api2.ApiProxy;
import app.archive.ArchiveRepository;
import app.camera.RecordApi;
import app.compat.ApiRouter;
import app.cutout.CutoutRouter;
import app.dispatch.DispatchTask;
import app.editor.EditorBridge;
import app.export.BlobRegistry;
import app.export.DataBlob;
import app.export.ExportService;
import app.export.GoServerHolder;
import app.export.HttpResponse;
import app.export.SceneTask;
import app.export.UploadSchedulerTask;
import app.player.ControlTask;
import app.player.Player;
import app.player.SeekTask;
import app.session.AccountSession;
import app.session.ModelUnloader;

import assets.AssetLoader;
import assets.AssetRoute;
import assets.AssetRouteHandler;
import helpers.AssetOpener;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import org.json.JSONObject;

/**
 * The WebView shell: the page it shows reaches the services through the TFFNative bridge and the
 * requests ShellWebViewClient answers. Its results, latches and launchers are what the callbacks
 * (MainActivityCallbacks, UiTask, SupplierCallbacks) report into.
 */
public class MainActivity extends ComponentActivity {
    public WebView webView;
    /** the router of every native route; its slots hold the services */
    public ApiRouter endpoints;
    /** the 3D tracker's routes, which the router does not cover */
    public TrackerEndpoints tracker;
    public Player player;
    /** the window's safe area in pixels, updated on every insets pass */
    public volatile SafeAreaInsets insets = new SafeAreaInsets(0, 0, 0, 0);
    /** the fallback to the bundled index page has been done */
    public boolean started;

    public volatile boolean micGranted;
    public volatile CountDownLatch micLatch;
    public volatile boolean cameraGranted;
    public volatile CountDownLatch cameraLatch;
    /** the screen-capture consent (result code, data) of the last kind-1 launch, or null */
    public volatile Pair<Integer, Intent> screenCaptureConsent;
    public volatile CountDownLatch screenCaptureLatch;

    // Registered before the activity starts, as the result API requires.
    public ActivityResultLauncher<String> micPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), new MainActivityCallbacks(this, 0));
    public ActivityResultLauncher<Intent> settingsLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainActivityCallbacks(this, 1));
    public ActivityResultLauncher<String> cameraPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), new MainActivityCallbacks(this, 7));

    /** the bundled web app, served at the root of the app's own host */
    public AssetLoader assetLoader = new AssetLoader();

    {
        assetLoader.handlers.add(new AssetRoute("appassets.androidplatform.net", "/",
                new AssetRouteHandler(new AssetOpener(this))));
    }

    /** Creates the services, fills the router's slots, joins the hooks, and opens the page in the WebView. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApiRouter router = new ApiRouter();
        ApiHandler media = new ApiHandler(this);
        MediaImporter picker = media.picker;
        picker.legacyPicker = registerForActivityResult(new ActivityResultContracts.OpenDocument(), new MainActivityCallbacks(this, 2));
        picker.legacyMultiPicker = registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), new MainActivityCallbacks(this, 3));
        picker.picker = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), new MainActivityCallbacks(this, 4));
        picker.multiPicker = registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(), new MainActivityCallbacks(this, 5));
        picker.documentPicker = registerForActivityResult(new ActivityResultContracts.TakePicture(), new MainActivityCallbacks(this, 6));
        picker.callback = new SupplierCallbacks(this, 0);

        AccountSession account = new AccountSession(this);
        account.browserOpener = new HandoffExchangeTask(1, this, MainActivity.class, "openInBrowser2", "openInBrowser2(Ljava/lang/String;)Ljava/lang/Object;", 0);
        RecordApi record = new RecordApi(this);
        HandoffExchangeTask asker = new HandoffExchangeTask(1, this, MainActivity.class, "askPermission", "askPermission(Ljava/lang/String;)Ljava/lang/Object;", 1);
        record.setPermissionChecker(new MainActivityCallbacks(this, 9));
        record.setPermissionListener(asker);
        record.setSettingsLauncher(() -> {
            runOnUiThread(new UiTask(this, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)), 6));
            return true;
        });
        record.setScreenCapturePermission(() -> {
            CountDownLatch latch = screenCaptureLatch = new CountDownLatch(1);
            screenCaptureConsent = null;
            runOnUiThread(new UiTask(this, ((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent(), 6));
            try {
                latch.await(5, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return screenCaptureConsent;
        });
        CutoutRouter cutouts = new CutoutRouter(this);
        ExportService export = new ExportService(this);
        export.publisher = new MainActivityCallbacks(this, 9);
        export.releaser = new SceneTask(router, 1);
        GoServerHolder go = new GoServerHolder(this);
        go.listener = new MainActivityCallbacks(this, 9);
        app.voice.ApiRouter voice = new app.voice.ApiRouter(this, getFilesDir());
        voice.voice.eventSink = (Function2) new MainActivityCallbacks(this, 8);
        voice.voice.permissionAsker = asker;
        voice.voice.memoryProbe = (Function0) new ModelUnloader(cutouts);
        ArchiveRepository archive = new ArchiveRepository(this);
        player = new Player(this, archive);
        player.session = new SupplierCallbacks(this, 1);
        tracker = new TrackerEndpoints(this);

        router.accountService = account;
        router.episodeService = archive;
        router.preferences = getSharedPreferences("prefs", MODE_PRIVATE);
        router.mediaService = media;
        router.workspaceService = voice;
        router.effectService = cutouts;
        router.recordService = record;
        router.stockService = go;
        router.exportService = export;
        router.photoService = new EditorBridge(this, media.paths, 0);
        router.proxyService = ApiProxy.INSTANCE;
        ApiProxy.INSTANCE.setTokenSource((Function0) new SceneTask(router, 0));
        endpoints = router;
        new UploadSchedulerTask(go, 0).run();

        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.addJavascriptInterface(new TffNative(this), "TFFNative");
        webView.setWebViewClient(new ShellWebViewClient(this));
        webView.setWebChromeClient(new ConsoleLogClient());
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(webView, ShellWebViewClient.SHIM, Collections.singleton("https://appassets.androidplatform.net"));
        }
        ViewCompat.setOnApplyWindowInsetsListener(webView, new MainActivityCallbacks(this, 9));
        setContentView(webView);
        // Back asks the page first; it answers true when it handled it.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                webView.evaluateJavascript("!!(window.__tffBack && window.__tffBack())", new BackNavigationCallback(MainActivity.this));
            }
        });
        webView.loadUrl("https://appassets.androidplatform.net/index.html");
    }

    /** Lets go of what the voice models hold when the system runs short of memory. */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (endpoints != null) new DispatchTask(level, 4, ((app.voice.ApiRouter) endpoints.workspaceService).voice).run();
    }

    /** The safe area as the page applies it: {top,right,bottom,left} in CSS pixels. */
    public String safeAreaJson() {
        float density = getResources().getDisplayMetrics().density;
        SafeAreaInsets i = insets;
        return "{\"top\":" + Math.round(i.top / density) + ",\"right\":" + Math.round(i.right / density)
                + ",\"bottom\":" + Math.round(i.bottom / density) + ",\"left\":" + Math.round(i.left / density) + "}";
    }

    public boolean hasPermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks the person for a permission and, off the UI thread, waits for the answer (Boolean). The
     * camera goes through its own launcher; any other permission through the microphone's.
     */
    public Object askPermission(String permission) {
        if (hasPermission(permission)) return true;
        boolean camera = Manifest.permission.CAMERA.equals(permission);
        CountDownLatch latch = new CountDownLatch(1);
        if (camera) {
            cameraLatch = latch;
            runOnUiThread(new UiTask(this, permission, 3));
        } else {
            micLatch = latch;
            runOnUiThread(() -> micPermissionLauncher.launch(permission));
        }
        // the UI thread cannot wait for its own dialog
        if (Looper.myLooper() == Looper.getMainLooper()) return hasPermission(permission);
        try {
            if (!latch.await(5, TimeUnit.MINUTES)) return hasPermission(permission);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return camera ? cameraGranted : micGranted;
    }

    public static void openInBrowser(MainActivity activity, String url) {
        openInBrowser2(activity, url);
    }

    /** Opens an http(s) link in the browser; Boolean: whether one took it. */
    public static Object openInBrowser2(MainActivity activity, String url) {
        String scheme = Uri.parse(url).getScheme();
        if (!"http".equals(scheme) && !"https".equals(scheme)) return false;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * The page's bridge (window.TFFNative). Calls run on an executor; their answers go back on the
     * UI thread to window.__tffReply, or, for bytes, staged in BlobRegistry for window.__tffReplyBlob.
     */
    public static final class TffNative {
        public final MainActivity activity;
        /** binary bodies arriving in pieces, by call id */
        public final ConcurrentHashMap<Integer, ByteArrayOutputStream> chunks = new ConcurrentHashMap<>();
        public final ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "tff-bridge");
            thread.setDaemon(true);
            return thread;
        });

        public TffNative(MainActivity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public String insets() {
            return activity.safeAreaJson();
        }

        @JavascriptInterface
        public void request(int id, String method, String url, String body) {
            executor.execute(new NativeCallTask(method, activity, url, body, this, id, 0));
        }

        @JavascriptInterface
        public void bodyChunk(int id, String base64) {
            byte[] piece = Base64.decode(base64, Base64.DEFAULT);
            chunks.computeIfAbsent(id, k -> new ByteArrayOutputStream()).write(piece, 0, piece.length);
        }

        @JavascriptInterface
        public void requestBinary(int id, String method, String url) {
            ByteArrayOutputStream body = chunks.remove(id);
            executor.execute(new NativeCallTask(method, activity, url, body != null ? body.toByteArray() : new byte[0], this, id, 1));
        }

        /** The episode player: play an episode by id, pause, resume, seek; its state comes back through window.__tffAudio. */
        @JavascriptInterface
        public void audioPlay(int episodeId) {
            activity.player.handler.post(new DispatchTask(episodeId, 3, activity.player));
        }

        @JavascriptInterface
        public void audioPause() {
            activity.player.handler.post(new ControlTask(activity.player, 0));
        }

        @JavascriptInterface
        public void audioResume() {
            activity.player.handler.post(new ControlTask(activity.player, 1));
        }

        @JavascriptInterface
        public void audioSeek(double seconds) {
            activity.player.handler.post(new SeekTask(activity.player, seconds));
        }

        public static void runTextCall(String method, MainActivity activity, String url, String body, TffNative bridge, int id) {
            reply(activity, id, call(activity, method, url, body, null));
        }

        public static void runBinaryCall(String method, MainActivity activity, String url, byte[] body, TffNative bridge, int id) {
            reply(activity, id, call(activity, method, url, null, body));
        }

        /** url is absolute or relative, with its query; the router answers every native path */
        static HttpResponse call(MainActivity activity, String method, String url, String text, byte[] bytes) {
            try {
                // a page-relative url is read on the app's host, so a ':' in its query is not taken for a scheme
                Uri uri = Uri.parse(url.startsWith("/") ? "https://appassets.androidplatform.net" + url : url);
                String query = uri.getEncodedQuery();
                if (TrackerEndpoints.ROUTES.contains(uri.getPath())) {
                    return activity.tracker.handle(method, uri.getPath(), query != null ? query : "", ApiRouter.parseJsonBody(text));
                }
                return activity.endpoints.route(method.toUpperCase(java.util.Locale.ROOT), uri.getPath(), query != null ? query : "", text, bytes);
            } catch (Throwable t) {
                String message = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
                return new HttpResponse(500, "{\"error\":" + JSONObject.quote(message) + "}");
            }
        }

        static void reply(MainActivity activity, int id, HttpResponse res) {
            if (res.bytes == null) {
                activity.runOnUiThread(new UiTask(activity, "window.__tffReply && window.__tffReply(" + id + "," + res.status
                        + "," + JSONObject.quote(res.body != null ? res.body : "") + ")", 0));
                return;
            }
            String token = UUID.randomUUID().toString();
            BlobRegistry.entries.put(token, new DataBlob(res.bytes, res.mimeType, SystemClock.elapsedRealtime()));
            java.util.HashMap<Object, Object> headers = new java.util.HashMap<>(res.headers != null ? res.headers : java.util.Map.of());
            headers.put("Content-Type", res.mimeType);
            activity.runOnUiThread(new UiTask(activity, "window.__tffReplyBlob && window.__tffReplyBlob(" + id + "," + res.status
                    + "," + JSONObject.quote(token) + "," + JSONObject.quote(new JSONObject(headers).toString()) + ")", 1));
        }

        /** A text answer, on the UI thread. */
        public static void dispatchMessage(MainActivity activity, String script) {
            WebView view = activity.webView;
            if (view != null) view.evaluateJavascript(script, null);
        }

        /** A byte answer staged for the page's loader, on the UI thread. */
        public static void dispatchCommand(MainActivity activity, String script) {
            WebView view = activity.webView;
            if (view != null) view.evaluateJavascript(script, null);
        }
    }
}
