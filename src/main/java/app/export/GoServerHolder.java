/*
 * Proxies the routes that ProxyRoutes accepts to a Go server that getServer starts on first use
 * and keeps for the process. handle rebuilds the request as method, path with query, and a JSON
 * header set, then turns the server's reply into an HttpResponse. JSON replies become text, and
 * other replies keep their raw bytes, content type and remaining headers. A startup failure is
 * recorded in startError, which stops retries and is shown to the page in a 501 reply.
 * UploadSchedulerTask also goes through getServer.
 */
package app.export;

import app.compat.ProxyRoutes;
import app.compat.Registrar;

import android.content.Context;
import android.util.Log;

import com.lorronia.app.MainActivity;
import com.lorronia.app.MainActivityCallbacks;
import com.lorronia.go.servermobile.Response;
import com.lorronia.go.servermobile.Server;
import com.lorronia.go.servermobile.Servermobile;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.upload.core.ServiceAdapter;

import photo.export.PhotoExporter;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class GoServerHolder {
	public final Context context;
	public volatile Server server;
	public final Object lock;
	public volatile MainActivityCallbacks listener;
	/**
	 * Empty until a start fails. Once it is set, getServer returns null without trying again.
	 */
	public volatile String startError;
  public GoServerHolder(MainActivity activity) {
			Context context = activity.getApplicationContext();
			this.context = context;
			lock = new Object();
			startError = "";
  }

  	/**
  	 * Returns null for routes outside the proxy set, for unhandled replies, and for "/stock/"
  	 * routes while the server is down.
  	 */
  	public final HttpResponse handle(String method, String path, String query, byte[] bodyBytes) throws JSONException {
			HttpResponse httpResponse = null;
			String key;
			String headerName;
			byte[] bytes;
			if (ProxyRoutes.matches(path)) {
					Server server = getServer();
					if (server == null) {
							// The stock routes fall through to the app when the Go server is down.
							if (!StringsKt.startsWith(path, "/stock/", false)) {
									// For example, "/code/run" names the Code tab and any other
									// path names the Upload tab.
									String tab = StringsKt.startsWith(path, "/code/", false) ? "Code" : "Upload";
									String msg = "The " + tab + " tab could not start on this phone (" + this.startError + ").";
									httpResponse = new HttpResponse(501, Registrar.jsonObjectString("error", msg, "toString(...)"), null, "application/json; charset=utf-8", collections.EmptyMaps.INSTANCE);
							}
							return httpResponse;
					}
					String actionPath = path;
					if (query.length() != 0)
							actionPath = Registrar.concat(path, "?", query);
					JSONObject requestHeaders = new JSONObject();
					if (bodyBytes != null && bodyBytes.length != 0 && bodyBytes[0] == 123)
							requestHeaders.put("Content-Type", "application/json");
					Response response = server.handle(method, actionPath, requestHeaders.toString(), (bodyBytes != null) ? bodyBytes : new byte[0]);
					if (response == null || !response.getHandled())
							return null;
					JSONObject responseObj;
					try {
							// Unparseable header JSON is treated as having no headers.
							responseObj = new JSONObject(response.getHeadersJSON());
					} catch (Throwable th) {
							responseObj = new JSONObject();
					}
					HashMap headers = new HashMap();
					Iterator names = responseObj.keys();
					// This is the default when the reply has no content-type header.
					String mimeType = "application/json; charset=utf-8";
					while (names.hasNext()) {
							key = (String)names.next();
							headerName = key.toLowerCase(Locale.ROOT);
							// Header names are matched case-insensitively. The content type is
							// kept apart from the other headers and becomes the mime type.
							if (headerName.equals("content-type")) {
									mimeType = responseObj.optString(key, mimeType);
									continue;
							}
							// Content-Length is dropped, and every other header is copied under
							// its original name.
							if (!headerName.equals("content-length"))
									headers.put(key, responseObj.optString(key));
					}
					bytes = (response.getBody() != null) ? response.getBody() : new byte[0];
					// JSON replies are returned as text with the fixed JSON type and none of the
					// copied headers.
					if (StringsKt.startsWith(mimeType, "application/json", false))
							return new HttpResponse((int)response.getStatus(), new String(bytes, Charsets.UTF_8), null, "application/json; charset=utf-8", collections.EmptyMaps.INSTANCE);
					// For example, headers {Content-Type: image/png, Content-Length: 42,
					// Cache-Control: no-store} give mime "image/png", headers {Cache-Control:
					// no-store} and the raw bytes.
					return new HttpResponse((int)response.getStatus(), "", bytes, mimeType, headers);
			}
			return null;
	}

	 /**
	  * Returns the running server, starts it on first use, or returns null after a failed start.
	  */
	 public final Server getServer() {
			Server server = this.server;
			if (server != null)
					return server;
			synchronized (lock) {
					server = this.server;
					if (server == null) {
							// A server that failed once is not tried again.
							if (startError.length() > 0)
									return null;
						try {
								File filesDir = context.getFilesDir();
								File exports = new File(filesDir, "exports");
								exports.mkdirs();
								// The files directory is passed for both of the first two
								// arguments, and the exports directory is created beforehand.
								Server started = Servermobile.newServer(context.getFilesDir().getAbsolutePath(), context.getFilesDir().getAbsolutePath(), exports.getAbsolutePath(), new ServiceAdapter(context), new PhotoExporter(), new ServiceAdapter(27, this));
								// Published before setPageOrigin runs, so the unlocked fast path
								// can return this server at that point.
								this.server = started;
								started.setPageOrigin("https://appassets.androidplatform.net");
								Log.i("TFFGo", Servermobile.version() + " — mounted " + started.routes());
								server = started;
							} catch (Throwable th) {
									String msg = th.getMessage();
									// A null message is replaced with fixed text. An exception
									// with an empty message leaves startError empty, so the next
									// call tries again.
									startError = msg != null ? msg : "the Go server did not start";
									Log.w("TFFGo", "could not start: " + startError, th);
							}
						}
				}
				return server;
		}
}
