/*
 * Fronts the built-in exporter. handle checks the route, mounts the exporter once through
 * ensureMounted, loads the model runtime once for scene-analysis requests, forwards the call to
 * Servermobile.handleExport and adjusts export and status replies. Mounting installs the title
 * fonts first, so the font directory is set before mountExport runs. publishedJobs and
 * pendingExports are filled here when an export requests toPhotos and are emptied by
 * ExportCallbacks.finished. Every access to them, and to jobStages, happens under lock.
 */
package app.export;

import app.compat.CloseUtils;
import app.compat.Registrar;
import app.compat.RouteMatcher;
import app.compat.StreamUtils;

import ai.onnxruntime.OrtEnvironment;

import android.content.Context;
import android.util.Log;

import com.lorronia.app.MainActivity;
import com.lorronia.app.MainActivityCallbacks;
import com.lorronia.go.servermobile.Response;
import com.lorronia.go.servermobile.Servermobile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;

public final class ExportService {
	public final Context context;
	/**
	 * Null until the first mount attempt, then the cached result. A false result is cached too, so
	 * a failed mount is not retried.
	 */
	public volatile Boolean exporterReady;
	/**
	 * Set after the first load attempt whether or not it succeeded.
	 */
	public volatile boolean runtimeLoaded;
	/**
	 * Read by ExportCallbacks.emit. While it is null, exporter events are dropped.
	 */
	public volatile MainActivityCallbacks publisher;
	/**
	 * Called by ExportCallbacks.freeMemory to let the language model go.
	 */
	public volatile SceneTask releaser;
	/**
	 * Guards the three job collections and serializes the one-time mount and runtime load.
	 */
	public final Object lock;
	/**
	 * Job ids whose "done" status is reported as still publishing until ExportCallbacks.finished
	 * removes them.
	 */
	public final HashSet publishedJobs;
	/**
	 * Job ids that requested toPhotos and have not yet received their finished callback.
	 */
	public final HashSet pendingExports;
	/**
	 * Maps a job id to text that is appended to its "done" status message.
	 */
	public final HashMap jobStages;
  public ExportService(MainActivity activity) {
			Context context = activity.getApplicationContext();
			this.context = context;
			// The static field points at the most recently constructed service.
			instance = this;
			lock = new Object();
			publishedJobs = new HashSet();
			pendingExports = new HashSet();
			jobStages = new HashMap();
  }

		public static volatile ExportService instance ;
  	/**
  	 * Returns null when the route is neither export nor scene analysis, the exporter is not
  	 * mounted, or the native side does not handle the call. Otherwise it returns the native status
  	 * with the possibly rewritten body text.
  	 */
  	public final HttpResponse handle(String method, String path, String query, byte[] bodyBytes) throws UnsupportedEncodingException, JSONException {
			boolean isScene = RouteMatcher.isSceneAnalysis(path, query);
			if (RouteMatcher.isExport(path) || isScene)
					if (ensureMounted()) {
							// The unlocked check skips the lock once loaded, and the second check
							// inside stops two threads from both loading.
							if (isScene && !runtimeLoaded)
									synchronized (lock) {
											if (!runtimeLoaded)
													try {
															OrtEnvironment.getEnvironment();
															Servermobile.useModelRuntime("libonnxruntime.so");
															Servermobile.setMemoryGuard(new ExportCallbacks(this));
															Log.i("TFFExport", "scene analysis: onnxruntime " + OrtEnvironment.getEnvironment().getVersion());
													} catch (Throwable th) {
															Log.w("TFFExport", "scene analysis: onnxruntime did not load: " + th.getMessage(), th);
													}
											// Setting this after a throw as well means a failed
											// load is not retried, and scene requests proceed
											// without the runtime.
											runtimeLoaded = true;
									};
							// For example, path "/export/status" with query "job=7" becomes
							// "/export/status?job=7".
							String actionPath = (query.length() > 0) ? Registrar.concat(path, "?", query) : path;
							JSONObject headers = new JSONObject();
							// A body that starts with '{' is sent as JSON.
							if (bodyBytes != null && bodyBytes.length != 0 && bodyBytes[0] == 123)
									headers.put("Content-Type", "application/json");
							Response response = Servermobile.handleExport(method, actionPath, headers.toString(), (bodyBytes != null) ? bodyBytes : new byte[0]);
							if (response == null || !response.getHandled())
									return null;
							// A null body is treated as empty, and the bytes are decoded as UTF-8.
							String text = new String((response.getBody() != null) ? response.getBody() : new byte[0], Charsets.UTF_8);
							// Only 200 replies are inspected, so other statuses pass their text
							// through unchanged.
							if ((int)response.getStatus() == 200) {
									Object firstHit = null;
									JSONObject json;
									try {
											json = new JSONObject(text);
									} catch (Throwable th) {
											// A body that is not a JSON object is returned as it
											// came.
											json = null;
									}
									if (json != null) {
											if (path.equals("/export")) {
													String jobId = json.optString("jobId");
													// An empty or missing jobId means nothing is
													// tracked.
													if (jobId.length() <= 0)
															jobId = null;
													if (jobId != null) {
															boolean toPhotos;
															try {
																	// The options come from the request body, not the
																	// reply. A malformed body or a missing flag counts
																	// as false.
																	JSONObject options = new JSONObject(new String((bodyBytes != null) ? bodyBytes : new byte[0], Charsets.UTF_8)).optJSONObject("options");
																	toPhotos = options != null && options.optBoolean("toPhotos");
															} catch (Throwable th) {
																	toPhotos = false;
															}
															if (toPhotos) {
																	// The id goes into both sets: pendingExports marks
																	// it awaiting finished, and publishedJobs holds back
																	// the "done" report.
																	synchronized (lock) {
																			publishedJobs.add(jobId);
																			pendingExports.add(jobId);
																	}
															}
													}
											}
											if (path.equals("/export/status")) {
													// The job id comes from the first '&'-separated
													// query item that starts with "job=".
													for (Object obj : StringsKt.split(query, new char[]{'&'}, false, 0)) {
															if (StringsKt.startsWith((String)obj, "job=", false)) {
																	firstHit = obj;
																	break;
															}
													}
													// For example, query "x=1&job=ab%20c" selects
													// "job=ab%20c", and the cut and decode give "ab c".
													// With no job item the id is "".
													String jobId = (String)firstHit;
													if (jobId != null) {
															int offset = StringsKt.indexOf(jobId, "job=", 0, false);
															if (offset != -1)
																	jobId = jobId.substring(4 + offset, jobId.length());
															jobId = URLDecoder.decode(jobId, "UTF-8");
															if (jobId == null)
																	jobId = "";
													} else
															jobId = "";
													// Only "done" replies are changed. Other stages are
													// re-serialized unchanged.
													if (Intrinsics.areEqual(json.optString("stage"), "done"))
															synchronized (lock) {
																	if (publishedJobs.contains(jobId))
																			json.put("stage", "encoding").put("percent", 100.0).put("eta", -1.0).put("message", "Publishing to Movies…");
																	else {
																			String stage = (String)jobStages.get(jobId);
																			if (stage != null)
																					json.put("message", json.optString("message") + " — " + stage);
																	}
															};
													// Re-serializing the object can reorder keys
													// compared with the native text.
													text = json.toString();
											}
									}
							}
							return new HttpResponse((int)response.getStatus(), text);
					}
			return null;
  }

  	/** Copies the title fonts out of the assets when the app was updated or one is missing. */
  	public final void installFonts() {
			Context app;
			File dir;
			// Fonts live under the app's files directory in "fonts", which is created if absent.
			dir = new File((app = context).getFilesDir(), "fonts");
			dir.mkdirs();
			try {
					String[] list = app.getAssets().list("fonts");
					List fonts;
					if (list != null) {
							ArrayList res = new ArrayList();
							for (String str : list) {
									// Only names that end with ".ttf" are copied.
									if (StringsKt.endsWith(str, ".ttf", false))
											res.add(str);
							}
							fonts = res;
					} else
							fonts = CollectionsKt.emptyList();
					File marker = new File(dir, ".installed");
					// The package's last update time serves as the install stamp, so an app update
					// forces a fresh copy.
					String stamp = String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).lastUpdateTime);
					File file = marker.isFile() ? marker : null;
					// A missing marker reads as null, which never equals the stamp, so it triggers
					// a copy.
					boolean stampMatches = Intrinsics.areEqual((file != null) ? FilesKt.readText(file, Charsets.UTF_8) : null, stamp);
					boolean allFontsPresent = stampMatches;
					// A matching stamp is trusted only if every listed font file is still present.
					if (stampMatches) {
							for (Object fileName : fonts) {
									if (!new File(dir, (String)fileName).isFile()) {
											allFontsPresent = false;
											break;
									}
							}
					}
					if (!allFontsPresent) {
							for (Object next : fonts) {
									String fileName = (String)next;
									// Each font is written to a ".part" file first, so a partial
									// copy never sits under the final name.
									File part = new File(dir, fileName + ".part");
									InputStream inputStream = app.getAssets().open("fonts/" + fileName);
									try {
											FileOutputStream out = new FileOutputStream(part);
											try {
													// On failure each stream is closed with the error
													// attached and the error is rethrown, which ends the
													// whole install.
													StreamUtils.copy(inputStream, out, 8192);
											} catch (Throwable th) {
													CloseUtils.closeFinally(out, th);
													throw th;
											}
											CloseUtils.closeFinally(out, null);
									} catch (Throwable th) {
											CloseUtils.closeFinally(inputStream, th);
											throw th;
									}
									CloseUtils.closeFinally(inputStream, null);
									// If the rename fails the part is deleted, and the marker is
									// still written below.
									if (!part.renameTo(new File(dir, fileName)))
											part.delete();
							}
							// The marker is written only after the loop, so an interrupted copy
							// leaves the stamp unmatched and the next mount copies again.
							FilesKt.writeText(marker, stamp, Charsets.UTF_8);
					}
					// Skipped if anything above threw, because the catch only logs.
					Servermobile.setFontDir(dir.getAbsolutePath());
					Log.i("TFFExport", "title fonts: " + fonts.size() + " in " + dir.getAbsolutePath());
			} catch (Throwable err) {
					Log.w("TFFExport", "the title fonts could not be installed: " + err.getMessage());
			}
  }

  	/** Whether the built-in exporter answers: mounts it on first use. */
  	public final boolean isAvailable() {
			return ensureMounted();
  	}

  	/**
  	 * Returns the cached mount result, and on the first call mounts the exporter with a fresh
  	 * exports directory and fonts.
  	 */
  	public final boolean ensureMounted() {
			// The lock-free fast path reads the volatile field once.
			Boolean bool = this.exporterReady;
			if (bool != null)
					return bool.booleanValue();
			synchronized (lock) {
					if (exporterReady == null) {
							File exports = new File(context.getFilesDir(), "exports");
							exports.mkdirs();
							installFonts();
							boolean ready = false;
								try {
										// Two separate ExportCallbacks instances are passed. A
										// throw leaves ready false.
										ready = Servermobile.mountExport(context.getFilesDir().getAbsolutePath(), exports.getAbsolutePath(), new ExportCallbacks(this), new ExportCallbacks(this));
								} catch (Throwable th) {
										Log.w("TFFExport", "the built-in FFmpeg did not start: " + th.getMessage(), th);
								}
							String str2 = "no built-in FFmpeg in this build: the Media3 exporter answers";
							String str = ready ? "the desktop's exporter with the built-in FFmpeg " + Servermobile.builtInFFmpeg() : str2;
							Log.i("TFFExport", str);
							// Cached before returning, so later callers take the fast path.
							exporterReady = Boolean.valueOf(ready);
							return ready;
					}
			}
			// Reached when another thread finished mounting while this one waited for the lock.
			return exporterReady.booleanValue();
  }
}
