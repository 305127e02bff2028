/*
 * Routes many unrelated callback and service interfaces through one object, and most methods cast
 * `target` to whatever type their role needs. `kind` is set by the constructors and read only by
 * `execute`, which either purges old events or schedules every transport context that still has
 * events. `get(String)`, `set` and `delete` form an encrypted key-value store over
 * SharedPreferences, sealing values with AES-GCM under the keystore key from `getOrCreateKey`.
 * `sendRequest` posts a gzipped JSON batch and turns the HTTP result into a TransportResponse,
 * while `postDelayedCallback` and `cancelCallbacks` post and drop delayed submenu openings on a
 * popup's shared handler. Calling a method whose cast doesn't match `target` throws
 * ClassCastException.
 */
package app.upload.core;

import app.archive.SubmenuOpener;
import app.compat.ImageFileUtils;
import app.compat.Registrar;
import app.editor.PauseListener;
import app.gms.tasks.ClientOptions;
import app.tasks.AndroidVersion;
import app.tasks.PendingWork;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaCodec;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;
import android.webkit.WebView;

import androidx.emoji2.text.EmojiCompat;

import binder.BinderProxyBase;
import binder.ParcelCodec;

import androidx.media3.exoplayer.RendererCapabilities;

import cct.TransportBackend;
import cct.UploadRequest;

import com.google.android.datatransport.runtime.time.WallTimeClock;

import codec.InputQueue;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.TelemetryData;
import com.lorronia.app.MainActivityCallbacks;
import com.lorronia.go.servermobile.Emitter;
import com.lorronia.go.servermobile.SecretStore;
import com.lorronia.go.trackmobile.Progress;

import storage.AppPaths;
import app.tasks.Checks;

import androidx.media3.decoder.CryptoInfo;

import edithelper.EmojiEditHelper;

import emoji.EmojiKeyWrapper;
import emoji.EmojiWatcher;
import emoji.WatcherInitCallback;

import com.google.firebase.encoders.EncodingException;

import events.VideoEvents;

import factory.InstanceFactory;

import app.io.FileUtils;

import javax.inject.Provider;

import app.analysis.JobState;

import json.EncoderConfig;
import json.JsonValueWriter;

import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;

import menus.CascadingPopup;
import menus.MenuEntry;
import menus.MenuModel;
import menus.PresenterCallback;
import menus.ShownMenu;
import menus.SubMenuModel;

import com.google.android.datatransport.cct.internal.BatchedLogRequest;
import com.google.android.datatransport.cct.internal.LogResponse;
import com.google.android.datatransport.runtime.logging.Logging;

import com.google.android.datatransport.runtime.time.UptimeClock;

import platform.PlatformConfig;

import pool.ObjectPool;


import schedule.ContextScheduler;

import app.export.GoServerHolder;

import store.EventStore;
import store.RowMappers;
import store.SchemaHelper;
import store.StoreConfig;

import supply.Supplier;

import tasks.TaskCompletion;

import telemetry.TelemetryClient;
import telemetry.TelemetryServiceProxy;

import app.regex.StringUtils;

import textview.EmojiTextHelper;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard.CriticalSection;

import video.FirstFrameTask;
import video.VideoRenderer;
import androidx.media3.exoplayer.video.VideoSink.VideoSinkException;
import video.VideoSinkListener;

import webview.compat.ProviderFactory;

import widget.holder.ActionPresenter;
import widget.holder.HoverListener;
import android.widget.EditText;
import widget.holder.WidgetCallback;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

/**
 * Multi-purpose adapter; what it does depends on {@code kind} and the wrapped {@code target}.
 */
public class ServiceAdapter implements CriticalSection, PauseListener, InputQueue, ProviderFactory, VideoSinkListener,
        WidgetCallback, PresenterCallback, HoverListener, Supplier, InstanceFactory, Progress, Emitter, SecretStore,
        RemoteCall {
    /**
     * Fixed at construction; in the shown code only `execute` reads it, where 19 selects event
     * cleanup and any other value selects context scheduling.
     */
    public final int kind;
    /**
     * Holds a different type for each role, and each method casts it to the one it expects; the
     * constructor taking only `kind` leaves it null for 24.
     */
    public Object target;

    public ServiceAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * The work item becomes the target, and the kind is fixed at 26 whatever the options hold.
     */
    public ServiceAdapter(PendingWork work, ClientOptions options) {
        this.kind = 26;
        this.target = work;
    }

    /**
     * Wraps the edit text in an EmojiTextHelper, which `setEmojiEnabled` later reaches through to
     * the watcher.
     */
    public ServiceAdapter(EditText editText) {
        this.kind = 17;
        this.target = new EmojiTextHelper(editText);
    }

    public ServiceAdapter(int kind) {
        this.kind = kind;
        // Picks a fresh default target by kind: 5 gets a PlatformConfig, 9 an empty
        // CopyOnWriteArrayList, 24 none, and every other kind an ObjectPool.
        switch (kind) {
            case 5:
                this.target = new PlatformConfig();
                return;
            case 9:
                this.target = new CopyOnWriteArrayList<>();
                return;
            case 24:
                return;
            default:
                this.target = new ObjectPool(25);
                return;
        }
    }

    /**
     * Opens the secrets preferences in private mode (0) through the application context, so the
     * adapter does not hold on to the context it was given.
     */
    public ServiceAdapter(Context context) {
        this.kind = 28;
        this.target = context.getApplicationContext().getSharedPreferences("com.lorronia.app.upload-secrets", 0);
    }

    public ServiceAdapter(JobState job) {
        this.kind = 23;
        this.target = job;
    }

    /**
     * Builds a new EventStore on each call, from wall and uptime clocks, the default store config
     * and a schema helper fetched from the wrapped Provider.
     */
    @Override
    public Object get() {
        WallTimeClock wallClock = new WallTimeClock();
        UptimeClock uptimeClock = new UptimeClock();
        StoreConfig config = StoreConfig.DEFAULT;
        Object schema = ((Provider) this.target).get();
        return new EventStore(wallClock, uptimeClock, config, (SchemaHelper) schema);
    }

    @Override
    public String get(String name) {
        // A null or empty name, a name with no stored value, and any decryption failure all yield
        // "", so callers cannot tell a missing secret from a corrupt one.
        if (name == null || name.length() == 0) {
            return "";
        }
        SharedPreferences sharedPreferences = (SharedPreferences) this.target;
        String string = sharedPreferences.getString(name, null);
        if (string == null) {
            return "";
        }
        try {
            // Stored value: 12-byte GCM IV followed by the ciphertext.
            byte[] decode = Base64.decode(string, 2);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            SecretKey orCreateKey = ServiceAdapter.getOrCreateKey();
            // Mode 2 is decrypt; the first 12 bytes serve as the GCM nonce, and the 128-bit tag
            // must match or doFinal throws.
            cipher.init(2, orCreateKey, new GCMParameterSpec(128, decode, 0, 12));
            // Decrypts everything after the nonce. For example, 31 decoded bytes give 19 bytes of
            // ciphertext plus tag, which GCM reduces to 3 bytes of plaintext after stripping the
            // 16-byte tag.
            byte[] doFinal = cipher.doFinal(decode, 12, decode.length - 12);
            return new String(doFinal, StandardCharsets.UTF_8);
        } catch (Throwable e) {
            return "";
        }
    }

    /** Guesses a MIME type from a file name, falling back to {@code text/plain}. */
    public static String guessMimeType(String path) {
        // The JDK's built-in table is tried first; the extension switch below only runs when that
        // table has no match.
        String mimeType = URLConnection.guessContentTypeFromName(path);
        if (mimeType == null) {
            // Only the text after the last dot counts, so "a.tar.gz" maps by "gz", and a name with
            // no dot falls straight through to the default.
            int lastDot = path.lastIndexOf('.');
            if (lastDot != -1) {
                // The extension is lowercased, so "PHOTO.JPEG" matches the "jpeg" case.
                String extension = path.substring(lastDot + 1).toLowerCase();
                switch (extension) {
                    case "gz":
                    case "tgz":
                        mimeType = "application/gzip";
                        break;
                    case "js":
                    case "mjs":
                        mimeType = "text/javascript";
                        break;
                    case "bmp":
                        mimeType = "image/bmp";
                        break;
                    case "css":
                        mimeType = "text/css";
                        break;
                    case "gif":
                        mimeType = "image/gif";
                        break;
                    case "htm":
                    case "html":
                    case "shtm":
                    case "ehtml":
                    case "shtml":
                        mimeType = "text/html";
                        break;
                    case "ico":
                        mimeType = "image/x-icon";
                        break;
                    case "jpg":
                    case "pjp":
                    case "jfif":
                    case "jpeg":
                    case "pjpeg":
                        mimeType = "image/jpeg";
                        break;
                    case "m4a":
                        mimeType = "audio/x-m4a";
                        break;
                    case "m4v":
                    case "mp4":
                        mimeType = "video/mp4";
                        break;
                    case "mht":
                    case "mhtml":
                        mimeType = "multipart/related";
                        break;
                    case "mp3":
                        mimeType = "audio/mpeg";
                        break;
                    case "mpg":
                    case "mpeg":
                        mimeType = "video/mpeg";
                        break;
                    case "oga":
                    case "ogg":
                    case "opus":
                        mimeType = "audio/ogg";
                        break;
                    case "ogm":
                    case "ogv":
                        mimeType = "video/ogg";
                        break;
                    case "pdf":
                        mimeType = "application/pdf";
                        break;
                    case "png":
                        mimeType = "image/png";
                        break;
                    case "svg":
                    case "svgz":
                        mimeType = "image/svg+xml";
                        break;
                    case "tif":
                    case "tiff":
                        mimeType = "image/tiff";
                        break;
                    case "wav":
                        mimeType = "audio/wav";
                        break;
                    case "xht":
                    case "xhtm":
                    case "xhtml":
                        mimeType = "application/xhtml+xml";
                        break;
                    case "xml":
                        mimeType = "text/xml";
                        break;
                    case "zip":
                        mimeType = "application/zip";
                        break;
                    case "apng":
                        mimeType = "image/apng";
                        break;
                    case "flac":
                        mimeType = "audio/flac";
                        break;
                    case "json":
                        mimeType = "application/json";
                        break;
                    case "wasm":
                        mimeType = "application/wasm";
                        break;
                    case "webm":
                        mimeType = "video/webm";
                        break;
                    case "webp":
                        mimeType = "image/webp";
                        break;
                    case "woff":
                        mimeType = "application/font-woff";
                        break;
                    default:
                        mimeType = null;
                        break;
                }
            } else {
                mimeType = null;
            }
        }
        // Every unmatched or extension-less name, such as "README", ends up as text/plain rather
        // than null.
        return mimeType == null ? "text/plain" : mimeType;
    }

    /** Loads the AES key from the Android keystore, generating it on first use. */
    public static SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
            CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        KeyStore.SecretKeyEntry secretEntry = null;
        // Must run before `getEntry`; with a null parameter it loads the platform keystore without
        // any password.
        keyStore.load(null);
        KeyStore.Entry entry = keyStore.getEntry("tff-upload-secrets", null);
        // Any entry that is absent or is not a secret-key entry leads to generating a new key
        // under the same alias.
        if (entry instanceof KeyStore.SecretKeyEntry) {
            secretEntry = (KeyStore.SecretKeyEntry) entry;
        }
        if (secretEntry != null) {
            return secretEntry.getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // Purposes 3 is encrypt plus decrypt; the 256-bit AES key is fixed to GCM with no padding,
        // matching the cipher string that `get` and `set` use.
        generator.init(new KeyGenParameterSpec.Builder("tff-upload-secrets", 3).setBlockModes("GCM")
                .setEncryptionPaddings("NoPadding").setKeySize(256).build());
        return generator.generateKey();
    }

    /**
     * Cancels all pending hover callbacks, then, if `menu` is currently showing, posts a submenu
     * opener tokened by `menu` to run 200 ms later.
     */
    @Override
    public void postDelayedCallback(MenuModel menu, MenuEntry item) {
        CascadingPopup popup = (CascadingPopup) this.target;
        // A null token removes every pending callback and message, so earlier hovers on any menu
        // are cancelled before the new one is posted.
        popup.hoverHandler.removeCallbacksAndMessages(null);
        ArrayList showingMenus = popup.showingMenus;
        int size = showingMenus.size();
        int index = 0;
        // Linear search for `menu` among the showing menus; the index becomes -1 when none match,
        // and the method then returns without posting anything.
        while (true) {
            if (index >= size) {
                index = -1;
                break;
            }
            if (menu == ((ShownMenu) showingMenus.get(index)).menu) {
                break;
            }
            index++;
        }
        if (index == -1) {
            return;
        }
        // Passes the menu shown just after the hovered one, or null when the hovered menu is the
        // last, so the opener can act on the deeper level.
        int nextIndex = index + 1;
        ShownMenu next = nextIndex < showingMenus.size() ? (ShownMenu) showingMenus.get(nextIndex) : null;
        SubmenuOpener opener = new SubmenuOpener(this, next, item, menu);
        // Using `menu` as the token lets `cancelCallbacks` later remove just this menu's pending
        // opener.
        popup.hoverHandler.postAtTime(opener, menu, SystemClock.uptimeMillis() + 200L);
    }

    /**
     * Converts the media3 crypto info into the framework form and queues the encrypted buffer at
     * offset 0.
     */
    @Override
    public void queueSecureInput(int index, CryptoInfo cryptoSource, long timeUs, int flags) {
        MediaCodec.CryptoInfo cryptoInfo = cryptoSource.getFrameworkCryptoInfo();
        ((MediaCodec) this.target).queueSecureInputBuffer(index, 0, cryptoInfo, timeUs, flags);
    }

    /**
     * Before forwarding the close to the presenter's own callback, closes the whole menu tree when
     * the closing menu is a submenu, starting from its parent's root.
     */
    @Override
    public void handleStateChange(MenuModel menu, boolean allMenusAreClosing) {
        if (menu instanceof SubMenuModel) {
            ((SubMenuModel) menu).parentMenu.getRootMenu().close(false);
        }
        PresenterCallback callback = ((ActionPresenter) this.target).callback;
        if (callback != null) {
            callback.handleStateChange(menu, allMenusAreClosing);
        }
    }

    /**
     * Wraps the provider's raw WebView object in the support-library boundary interface through a
     * reflection proxy.
     */
    @Override
    public WebViewProviderBoundaryInterface createWebView(WebView view) {
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebViewProviderBoundaryInterface.class,
                ((WebViewProviderFactoryBoundaryInterface) this.target).createWebView(view));
    }

    /**
     * Forwards the bundle to the codec as runtime parameters; the no-argument `flush` below does
     * nothing.
     */
    @Override
    public void flush(Bundle bundle) {
        ((MediaCodec) this.target).setParameters(bundle);
    }

    /**
     * Ignores null or empty names; `apply` writes in the background, unlike `set`, which commits
     * synchronously.
     */
    @Override
    public void delete(String name) {
        if (name != null && name.length() != 0) {
            ((SharedPreferences) this.target).edit().remove(name).apply();
        }
    }

    @Override
    public void onReady() {}

    /**
     * Drops the event when no listener is attached. Otherwise a null name becomes "", and a null
     * or blank payload becomes "{}" before dispatch.
     */
    @Override
    public void emit(String name, String payload) {
        MainActivityCallbacks mainActivityCallbacks = ((GoServerHolder) this.target).listener;
        if (mainActivityCallbacks != null) {
            if (name == null) {
                name = "";
            }
            if (payload != null) {
                if (StringUtils.isBlank(payload)) {
                    payload = null;
                }
                if (payload == null) {
                    payload = "{}";
                }
            } else {
                payload = "{}";
            }
            mainActivityCallbacks.dispatchEvent(name, payload);
        }
    }

    /**
     * Queues a clear input buffer, always starting at offset 0 with the given byte count.
     */
    @Override
    public void queueInput(int index, int size, long timeUs, int flags) {
        ((MediaCodec) this.target).queueInputBuffer(index, 0, size, timeUs, flags);
    }

    @Override
    public void flush() {}

    /**
     * Removes only callbacks posted with `menu` as the token, which are the openers from
     * `postDelayedCallback`.
     */
    @Override
    public void cancelCallbacks(MenuModel menu, MenuEntry item) {
        ((CascadingPopup) this.target).hoverHandler.removeCallbacksAndMessages(menu);
    }

    /**
     * Same reflection-proxy wrapping as `createWebView`, applied to the provider's statics object.
     */
    @Override
    public StaticsBoundaryInterface getStatics() {
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(StaticsBoundaryInterface.class,
                ((WebViewProviderFactoryBoundaryInterface) this.target).getStatics());
    }

    @Override
    public String[] getSupportedFeatures() {
        return ((WebViewProviderFactoryBoundaryInterface) this.target).getSupportedFeatures();
    }

    @Override
    public void onSessionChanged(int i) {}

    /**
     * Acts only when an output surface is set: it posts a first-frame notification stamped with
     * elapsed realtime on the event handler, then marks the first frame as rendered.
     */
    @Override
    public void releaseSurface() {
        VideoRenderer renderer = (VideoRenderer) this.target;
        Surface surface = renderer.outputSurface;
        if (surface != null) {
            VideoEvents events = renderer.eventDispatcher;
            Handler handler = events.handler;
            // Without an event handler no notification is sent, but the rendered-first-frame flag
            // is still set.
            if (handler != null) {
                long elapsedRealtime = SystemClock.elapsedRealtime();
                handler.post(new FirstFrameTask(events, surface, elapsedRealtime));
            }
            renderer.renderedFirstFrame = true;
        }
    }

    @Override
    public void onDropped(int i) {}

    /**
     * The presenter's own menu is never removable. Any other menu defers to the presenter's
     * callback, and the answer is false when that callback is null.
     */
    @Override
    public boolean canRemove(MenuModel menu) {
        ActionPresenter presenter = (ActionPresenter) this.target;
        if (menu == presenter.menu) {
            return false;
        }
        PresenterCallback callback = presenter.callback;
        return callback != null ? callback.canRemove(menu) : false;
    }

    /**
     * Counts one dropped buffer, passing 0 and 1 to `updateDroppedBufferCounts`, but only when an
     * output surface exists.
     */
    @Override
    public void clearSurface() {
        VideoRenderer renderer = (VideoRenderer) this.target;
        if (renderer.outputSurface != null) {
            renderer.updateDroppedBufferCounts(0, 1);
        }
    }

    @Override
    public void onPause() {}

    @Override
    public String name() {
        return "Android Keystore";
    }

    /**
     * Stores the sink failure as a renderer exception for later pickup instead of throwing it
     * here.
     */
    @Override
    public void onSinkError(VideoSinkException exception) {
        VideoRenderer renderer = (VideoRenderer) this.target;
        renderer.pendingError = renderer.createRendererException(exception, exception.format, false, 7001);
    }

    /**
     * Sends the wrapped telemetry data to the telemetry service with a one-way binder transaction,
     * then completes the task with null.
     */
    @Override
    public void accept(Object client, Object completion) throws RemoteException {
        BaseGmsClient gmsClient = (TelemetryClient) client;
        TaskCompletion taskCompletion = (TaskCompletion) completion;
        BinderProxyBase proxy = (TelemetryServiceProxy) gmsClient.getService();
        Parcel parcel = Parcel.obtain();
        // The interface token must come first so the receiving side can check the descriptor
        // before reading the parcelable.
        parcel.writeInterfaceToken(proxy.descriptor);
        ParcelCodec.writeParcelable(parcel, (TelemetryData) this.target);
        // The parcel is recycled even if `transact` throws; a RemoteException then escapes and the
        // task is left uncompleted.
        try {
            // one-way binder call
            proxy.remote.transact(1, parcel, null, 1);
        } finally {
            parcel.recycle();
        }
        // Completion does not wait for the remote side, since the one-way call returns as soon as
        // it is dispatched.
        taskCompletion.task.setResult(null);
    }

    /**
     * Posts the batch as gzipped JSON. Connection failures map to 500, encoding or write failures
     * to 400, redirects to their Location, other non-200 codes pass through, and a 200 yields the
     * server's next-request wait.
     */
    public TransportResponse sendRequest(Object input) throws IOException {
        UploadRequest request = (UploadRequest) input;
        TransportBackend backend = (TransportBackend) this.target;
        Logging.d("CctTransportBackend", "Making request to: %s", request.url);
        HttpURLConnection connection = (HttpURLConnection) request.url.openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(backend.readTimeout);
        connection.setDoOutput(true);
        // Redirects are not followed here; codes 301, 302 and 307 are returned with their Location
        // so the caller can retry elsewhere.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("User-Agent", "datatransport/2.3.3 android/");
        connection.setRequestProperty("Content-Encoding", "gzip");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept-Encoding", "gzip");
        // The API-key header is sent only when the request carries a key.
        String apiKey = request.apiKey;
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey);
        }
        // Closing the gzip stream at the end of this block writes its trailer, so the body is
        // complete before `getResponseCode` is read.
        try (OutputStream outputStream = connection.getOutputStream();
                OutputStream stream = new GZIPOutputStream(outputStream)) {
            ServiceAdapter encoder = backend.encoder;
            BatchedLogRequest payload = request.payload;
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream));
            // The encoder's target holds the JSON encoder tables, which configure the value writer
            // for this one request.
            EncoderConfig config = (EncoderConfig) encoder.target;
            JsonValueWriter valueWriter = new JsonValueWriter(writer, config.objectEncoders, config.valueEncoders,
                    config.fallbackEncoder, config.ignoreNullValues);
            valueWriter.add(payload);
            valueWriter.close();
            valueWriter.output.flush();
        } catch (ConnectException | UnknownHostException e) {
            // ConnectException and UnknownHostException are IOExceptions, so they must be caught
            // before the general handler to be reported as 500 rather than 400.
            Log.e("TransportRuntime.".concat("CctTransportBackend"), "Couldn't open connection, returning with 500", e);
            return new TransportResponse(500, null, 0L);
        } catch (EncodingException | IOException e) {
            // Any encoding error or other I/O failure while writing the body becomes a 400
            // response with no wait time.
            Log.e("TransportRuntime.".concat("CctTransportBackend"), "Couldn't encode request, returning with 400",
                    e);
            return new TransportResponse(400, null, 0L);
        }
        // This is the first point where the server is read, so failures from here on propagate as
        // IOException instead of being mapped to a status.
        int responseCode = connection.getResponseCode();
        Log.i("TransportRuntime.".concat("CctTransportBackend"), Registrar.concat(responseCode, "Status Code: "));
        Log.i("TransportRuntime.".concat("CctTransportBackend"),
                "Content-Type: " + connection.getHeaderField("Content-Type"));
        Log.i("TransportRuntime.".concat("CctTransportBackend"),
                "Content-Encoding: " + connection.getHeaderField("Content-Encoding"));
        // Only these three redirect codes carry a URL; a 303 or 308 falls into the generic non-200
        // branch.
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            String location = connection.getHeaderField("Location");
            return new TransportResponse(responseCode, new URL(location), 0L);
        }
        if (responseCode != 200) {
            return new TransportResponse(responseCode, null, 0L);
        }
        // The body is gunzipped only when the response declares gzip encoding; otherwise it is
        // read as is.
        try (InputStream inputStream = connection.getInputStream();
                InputStream stream = "gzip".equals(connection.getHeaderField("Content-Encoding"))
                        ? new GZIPInputStream(inputStream) : inputStream) {
            // Parses the LogResponse JSON and keeps only the delay the server asks for before the
            // next request.
            long waitMillis = LogResponse.fromJson(new BufferedReader(new InputStreamReader(stream))).getNextRequestWaitMillis();
            return new TransportResponse(responseCode, null, waitMillis);
        }
    }

    /**
     * The result is the deleted-row count for kind 19 and null for every other kind.
     */
    @Override
    public Object execute() {
        switch (this.kind) {
            case 19: {
                // drop events older than the configured age
                EventStore eventStore = (EventStore) this.target;
                // For example, a clock at 1,000,000 ms with a clean-up age of 600,000 ms deletes
                // every event stamped before 400,000 ms.
                long cutoff = eventStore.clock.getTime() - eventStore.config.cleanUpAgeMs;
                SQLiteDatabase database = eventStore.getDatabase();
                // The delete runs in a transaction and is committed only if it returns normally;
                // on an exception `endTransaction` rolls it back.
                database.beginTransaction();
                int deleted;
                try {
                    deleted = database.delete("events", "timestamp_ms < ?", new String[]{String.valueOf(cutoff)});
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                return deleted;
            }
            default: {
                // schedule every context that still has pending events
                ContextScheduler contextScheduler = (ContextScheduler) this.target;
                // The store field is cast to EventStore, so the scheduler must hold that
                // implementation for this branch.
                SQLiteDatabase database = ((EventStore) contextScheduler.store).getDatabase();
                database.beginTransaction();
                List contexts;
                try {
                    // The join with events keeps only contexts that have at least one event, and
                    // "distinct" ensures each is listed once however many events it has.
                    contexts = (List) EventStore.mapCursor(database.rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                            new String[0]), RowMappers.TRANSPORT_CONTEXTS);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                // Scheduling happens after the transaction has ended, so no scheduler call runs
                // while the database is held.
                for (TransportContext context : (List<TransportContext>) contexts) {
                    contextScheduler.scheduler.schedule(context, 1, false);
                }
                return null;
            }
        }
    }

    /**
     * Null is returned unchanged. Numeric key listeners are left as they are, and listeners that
     * are already wrapped are not wrapped again.
     */
    public KeyListener wrapKeyListener(KeyListener keyListener) {
        if (keyListener != null && !(keyListener instanceof NumberKeyListener)
                && !(keyListener instanceof EmojiKeyWrapper)) {
            keyListener = new EmojiKeyWrapper(keyListener);
        }
        return keyListener;
    }

    @Override
    public void set(String name, String value) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // Unlike `get` and `delete`, which quietly ignore an empty name, `set` rejects it.
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("a secret needs a name");
        }
        SharedPreferences sharedPreferences = (SharedPreferences) this.target;
        // Mode 1 is encrypt; no IV is supplied, so the cipher generates one, which `getIV` reads
        // after encryption.
        Cipher cipherInstance = Cipher.getInstance("AES/GCM/NoPadding");
        cipherInstance.init(1, ServiceAdapter.getOrCreateKey());
        if (value == null) {
            value = "";
        }
        // A null value is stored as the encryption of "", so `get` returns "" for it.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        byte[] doFinal = cipherInstance.doFinal(bytes);
        byte[] iv = cipherInstance.getIV();
        // Lays out the nonce followed by ciphertext and tag, the layout `get` splits at byte 12;
        // for example, a 12-byte IV and 19 encrypted bytes make 31 bytes.
        byte[] copyOf = Arrays.copyOf(iv, iv.length + doFinal.length);
        System.arraycopy(doFinal, 0, copyOf, iv.length, doFinal.length);
        // `commit` writes synchronously and reports failure, which is turned into an exception
        // rather than silently losing the secret.
        if (!sharedPreferences.edit().putString(name, Base64.encodeToString(copyOf, 2)).commit()) {
            throw new IllegalStateException("the Android Keystore store could not be written");
        }
    }

    @Override
    public void shutdown() {}

    /**
     * A null name is reported as "", while the value passes through unchanged.
     */
    @Override
    public void update(String name, double value) {
        String label = name == null ? "" : name;
        ((JobState) this.target).report(label, value);
    }

    /**
     * Does nothing when the watcher is already in the requested state. On a change it drops any
     * pending init callback, records the new state and, when enabling, processes the current text
     * for the current load state.
     */
    public void setEmojiEnabled(boolean enabled) {
        EmojiWatcher watcher = (EmojiWatcher) ((EmojiEditHelper) ((EmojiTextHelper) this.target).helper).textWatcher;
        if (watcher.enabled != enabled) {
            // Unregisters the pending init callback so it cannot fire for a watcher whose enabled
            // state has just changed.
            if (watcher.initCallback != null) {
                EmojiCompat emojiCompat = EmojiCompat.get();
                WatcherInitCallback initCallback = watcher.initCallback;
                Checks.requireNonNull(initCallback, "initCallback cannot be null");
                // The pending init callback is removed under EmojiCompat's init write lock, so the
                // removal cannot interleave with other holders of that lock.
                emojiCompat.unregisterInitCallback(initCallback);
            }
            watcher.enabled = enabled;
            // Only enabling triggers processing; disabling just flips the flag and leaves the text
            // as it is.
            if (enabled) {
                int loadState = EmojiCompat.get().getLoadState();
                EmojiWatcher.processOnEnable(watcher.editText, loadState);
            }
        }
    }

    /**
     * Returns format support 0 for non-images, 4 for image types decodable on this SDK, and 1 for
     * other images. For example, AVIF on SDK 33 falls out of the switch and gets 1.
     */
    public int getImageCapabilities(Format format) {
        String mimeType = format.sampleMimeType;
        // A null or non-image sample MIME type skips the switch and reports 0.
        if (mimeType != null && MimeTypes.isImage(mimeType)) {
            String sampleMimeType = format.sampleMimeType;
            int sdkInt = AndroidVersion.sdkInt;
            switch (sampleMimeType) {
                case "image/avif":
                    // AVIF counts as handled only from SDK 34, and HEIC/HEIF only from SDK 26;
                    // below those it drops to the "image but unsupported" result.
                    if (sdkInt >= 34) {
                        return RendererCapabilities.create(4, 0, 0, 0);
                    }
                    break;
                case "image/heic":
                case "image/heif":
                    if (sdkInt >= 26) {
                        return RendererCapabilities.create(4, 0, 0, 0);
                    }
                    break;
                case "image/jpeg":
                case "image/webp":
                case "image/bmp":
                case "image/png":
                    return RendererCapabilities.create(4, 0, 0, 0);
                default:
                    break;
            }
            return RendererCapabilities.create(1, 0, 0, 0);
        }
        return RendererCapabilities.create(0, 0, 0, 0);
    }

    /**
     * Makes {@code path + ".parts"} hold exactly the parts listed for {@code source}. Missing parts are copied from
     * {@code <data dir>/parts/<prefix>/<name>} when present; the names that could not be provided are returned.
     */
    public List syncParts(Object source, String path) {
        // The part names drive everything below: they decide which files are created and which
        // existing entries survive.
        List names = ImageFileUtils.extractPartUrls(source);
        File partsDir = new File(path.concat(".parts"));
        // With no parts listed, the whole parts directory is removed and an empty list returned,
        // so no stale directory is left behind.
        if (names.isEmpty()) {
            if (partsDir.isDirectory()) {
                FileUtils.deleteTree(partsDir);
            }
            return Collections.emptyList();
        }
        // Created up front so that the linked or copied parts have a parent directory to land in.
        partsDir.mkdirs();
        ArrayList missing = new ArrayList<>();
        for (String name : (List<String>) names) {
            File part = new File(partsDir, name);
            // Parts already present as files are kept untouched; only the absent ones are looked
            // up in the shared store.
            if (!part.isFile()) {
                String dataDir = ((AppPaths) this.target).getDataDir();
                File sharedDir = new File(dataDir, "parts");
                sharedDir.mkdirs();
                // The shared store is split into subdirectories named by `StringUtils.prefix(2,
                // name)`, and the part is expected under that subdirectory.
                File prefixDir = new File(sharedDir, StringUtils.prefix(2, name));
                File stored = new File(prefixDir, name);
                // A stored part that is absent, or whose link-or-copy throws, is added to the
                // missing list; a successful copy skips that step.
                if (stored.isFile()) {
                    boolean copied;
                    try {
                        ImageFileUtils.linkOrCopy(stored, part);
                        copied = true;
                    } catch (Throwable e) {
                        copied = false;
                    }
                    if (copied) {
                        continue;
                    }
                }
                missing.add(name);
            }
        }
        // Built as a set so each directory entry can be checked against the listed names quickly;
        // entries not listed, including subdirectories, are deleted.
        Set<Object> wanted = new LinkedHashSet<Object>(names);
        // `listFiles` returns null when the directory cannot be read, in which case pruning is
        // skipped.
        File[] files = partsDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!wanted.contains(file.getName())) {
                    FileUtils.deleteTree(file);
                }
            }
        }
        // Holds the names that could not be provided, in list order, and may include a name more
        // than once if it was listed more than once.
        return missing;
    }
}
