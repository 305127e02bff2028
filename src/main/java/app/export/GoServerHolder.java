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

/**
 * Starts the Go server lazily, at most once successfully, and forwards the proxy routes to it.
 */
public final class GoServerHolder {
	public final Context context;
	public volatile Server server;
	public final Object lock;
	public volatile MainActivityCallbacks listener;
	public volatile String startError;
  public GoServerHolder(MainActivity activity) {
			Context context = activity.getApplicationContext();
			this.context = context;
			lock = new Object();
			// Empty means no failed start so far; getServer gives up for good once it is
			// non-empty.
			startError = "";
  }

  	public final HttpResponse handle(String method, String path, String query, byte[] bodyBytes) throws JSONException {
			HttpResponse httpResponse = null;
			String key;
			String headerName;
			byte[] bytes;
			if (ProxyRoutes.matches(path)) {
					Server server = getServer();
					if (server == null) {
							// The stock routes fall through to the app when the Go server is down.
							if (!Q2.p_2.g(path, "/stock/")) {
									// Other routes get a 501 JSON error naming the Code or Upload
									// tab and the start error.
									String tab = Q2.p_2.g(path, "/code/") ? "Code" : "Upload";
									String msg = "The " + tab + " tab could not start on this phone (" + this.startError + ").";
									httpResponse = new HttpResponse(501, Registrar.jsonObjectString("error", msg, "toString(...)"), null, "application/json; charset=utf-8", y2.p_2.g);
							}
							return httpResponse;
					}
					String actionPath = path;
					if (query.length() != 0)
							actionPath = Registrar.concat(path, "?", query);
					JSONObject jSONObject = new JSONObject();
					// A body whose first byte is '{' (123) is marked JSON; other bodies go without
					// a Content-Type.
					if (bodyBytes != null && bodyBytes.length != 0 && bodyBytes[0] == 123)
							jSONObject.put("Content-Type", "application/json");
					Response response2 = server.handle(method, actionPath, jSONObject.toString(), (bodyBytes != null) ? bodyBytes : new byte[0]);
					if (response2 == null || !response2.getHandled())
							return null;
					JSONObject responseObj;
					try {
							responseObj = new JSONObject(response2.getHeadersJSON());
					} catch (Throwable th) {
							responseObj = new JSONObject();
					}
					HashMap headers = new HashMap();
					Iterator iterator2 = responseObj.keys();
					String err2 = "application/json; charset=utf-8";
					// Content-Type becomes the MIME type, Content-Length is dropped, and other
					// headers keep their original case.
					while (iterator2.hasNext()) {
							key = (String)iterator2.next();
							headerName = key.toLowerCase(Locale.ROOT);
							if (headerName.equals("content-type")) {
									err2 = responseObj.optString(key, err2);
									continue;
							}
							if (!headerName.equals("content-length"))
									headers.put(key, responseObj.optString(key));
					}
					bytes = (response2.getBody() != null) ? response2.getBody() : new byte[0];
					// JSON bodies are returned as text with the default headers, leaving out the
					// copied ones; other types keep raw bytes and their headers.
					if (Q2.p_2.g(err2, "application/json"))
							return new HttpResponse((int)response2.getStatus(), new String(bytes, Charsets.UTF_8), null, "application/json; charset=utf-8", y2.p_2.g);
					return new HttpResponse((int)response2.getStatus(), "", bytes, err2, headers);
			}
			return null;
	}

	 public final Server getServer() {
			// Fast path without locking once a server exists.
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
								Context app = context;
								Server server4 = Servermobile.newServer(context.getFilesDir().getAbsolutePath(), context.getFilesDir().getAbsolutePath(), exports.getAbsolutePath(), new ServiceAdapter(app), new PhotoExporter(), new ServiceAdapter(27, this));
								this.server = server4;
								server4.setPageOrigin("https://appassets.androidplatform.net");
								Log.i("TFFGo", Servermobile.version() + " — mounted " + server4.routes());
								server = server4;
							} catch (Throwable th) {
									// Any throwable, native load errors included, is recorded; a
									// null message gets fixed text so the failure still counts.
									String msg = th.getMessage();
									startError = msg != null ? msg : "the Go server did not start";
									Log.w("TFFGo", "could not start: " + startError, th);
							}
						}
				}
				return server;
		}
}
