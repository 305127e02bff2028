/*
 * Answers a fixed set of voice, assistant, media and stock-search endpoints by delegating to one
 * VoiceEngine and one WikimediaSearch, and returns every outcome as an HttpResponse with a JSON
 * body. The byte-body handle rejects paths outside allowedPaths and decodes the body. The string
 * handle calls route and turns thrown exceptions into error responses. route parses the body as a
 * JSON object and then switches on the path, with most state-changing endpoints gated by
 * requirePost. State shared across calls lives in the engine (session under sessionLock, prefs,
 * stoppedForMemory) and in the search's cacheEntries, which /stock/pd fills and /stock/pd/fetch
 * reads, so a fetch only works for an id returned by an earlier search.
 */
package app.voice;

import com.lorronia.app.MainActivity;
import com.lorronia.app.audio.RecorderCallback;
import app.compat.AudioDecoder;
import app.compat.CloseUtils;
import app.compat.MathUtils;
import app.compat.SingletonLists;
import app.compat.QueryParams;
import app.compat.Registrar;
import app.compat.StreamUtils;
import app.export.HttpResponse;
import app.regex.DoubleParser;
import app.regex.IntParser;
import app.regex.StringUtils;
import app.session.SignInTask;
import com.lorronia.app.voice.LlmNative;
import com.lorronia.app.voice.SttNative;
import app.analysis.JobRunner;
import app.cutout.TaskRunner;

import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import kotlin.Result.Failure;
import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlin.text.Charsets;

import app.collections.ArrayUtil;
import collections.EmptyMaps;
import app.collections.SetFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiRouter {

    /**
     * Fourteen paths, each of which has its own case in route's switch; the byte-body handle uses
     * this set to decide whether to answer at all.
     */
    public static final Set allowedPaths = SetFactory.setOf(new String[]{"/voice/status", "/voice/install", "/voice/start", "/voice/stop", "/voice/transcribe", "/voice/settings", "/voice/permission", "/assistant/chat", "/assistant/look", "/media/silences", "/stock/pd", "/stock/pd/cats", "/stock/pd/covers", "/stock/pd/fetch"});
    /**
     * Owns the recording session, model preferences and native model runtimes used by the /voice
     * and /assistant cases.
     */
    public final VoiceEngine voice;
    /**
     * Holds the category list, the id-to-item cache filled by searches and the cache directory
     * that fetched files are written to.
     */
    public final WikimediaSearch stock;

    /**
     * Returns null to mean "go on" and a ready 405 response otherwise, so each caller returns any
     * non-null result straight away; the comparison is case-sensitive, so "post" is refused.
     */
    public static final HttpResponse requirePost(String method) {
        if (method.equals("POST")) {
            return null;
        }
        return new HttpResponse(405, Registrar.jsonPair("error", "use POST", "toString(...)"), null, "application/json; charset=utf-8", EmptyMaps.INSTANCE);
    }

    /**
     * The search gets its categorySource, built from the app's assets, before it is stored in the
     * stock field.
     */
    public ApiRouter(MainActivity activity, File data) {
        this.voice = new VoiceEngine(activity);
        WikimediaSearch search = new WikimediaSearch(data);
        AssetManager assets = activity.getApplicationContext().getAssets();
        search.categorySource = new TaskRunner(5, assets);
        this.stock = search;
    }

    // The stock service entry of app.compat.ApiRouter: null for a path this router does not answer.
    public final HttpResponse handle(String method, String path, String params, byte[] body) {
        // Membership is exact string equality, so a trailing slash or different case falls outside
        // the set.
        if (!allowedPaths.contains(path)) {
            return null;
        }
        // A null body stays null rather than becoming an empty string; route treats both the same
        // way, as an empty request object.
        return handle(method, path, params, body == null ? null : new String(body, Charsets.UTF_8));
    }

    /**
     * Every exception from route becomes a JSON error body here, so route and the engine can
     * report bad input simply by throwing.
     */
    public final HttpResponse handle(String method, String path, String params, String body) {
        HttpResponse response;
        EmptyMaps noHeaders = EmptyMaps.INSTANCE;
        // The catch order decides the status: NotInstalledException gives 503,
        // IllegalArgumentException gives 400, and anything else, including the
        // IllegalStateException thrown by /voice/start, gives 500 with the message or, failing
        // that, the exception's class name.
        try {
            response = route(method, path, params, body);
        } catch (NotInstalledException error) {
            String message = error.getMessage();
            response = new HttpResponse(503, Registrar.jsonPair("error", message == null ? "not installed" : message, "toString(...)"), null, "application/json; charset=utf-8", noHeaders);
        } catch (IllegalArgumentException error) {
            String message = error.getMessage();
            response = new HttpResponse(400, Registrar.jsonPair("error", message == null ? "bad request" : message, "toString(...)"), null, "application/json; charset=utf-8", noHeaders);
        } catch (Exception error) {
            String message = error.getMessage();
            if (message == null) {
                message = error.getClass().getSimpleName();
            }
            response = new HttpResponse(500, Registrar.jsonPair("error", message, "toString(...)"), null, "application/json; charset=utf-8", noHeaders);
        }
        return response;
    }

    /**
     * Request data comes from two places: JSON fields in the body for most endpoints, and the raw
     * query string for /media/silences and the /stock/pd search.
     */
    public final HttpResponse route(String method, String path, String query, String body) throws IOException, InterruptedException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException, NotInstalledException {
        Object parsed = null;
        HttpResponse result;
        String json = body;
        // A blank body is dropped before parsing, so the parser only sees text that has at least
        // one non-blank character.
        if (body != null) {
            if (StringUtils.isBlank(body)) {
                json = null;
            }
            if (json != null) {
                Object parseResult;
                // Parse failures are caught and kept as a failure value instead of being thrown;
                // for example, a body of "[1,2]" is not a JSON object, parsing throws, and the
                // request continues with no fields.
                try {
                    parseResult = new JSONObject(json);
                } catch (Throwable t) {
                    parseResult = ResultKt.createFailure(t);
                }
                parsed = parseResult instanceof Failure ? null : parseResult;
            }
        }
        // an absent, blank or unparsable body counts as an empty object
        JSONObject request = parsed != null ? (JSONObject) parsed : new JSONObject();
        switch (path) {
            case "/voice/status":
                // Status is served for any method, not only GET.
                result = new HttpResponse(200, this.voice.status().toString());
                return result;
            case "/voice/install":
                HttpResponse response = requirePost(method);
                if (response != null) {
                    return response;
                }
                VoiceEngine installer = this.voice;
                // optString yields an empty string for a missing field, so the engine receives
                // both values even when the client leaves them out.
                String what = request.optString("what");
                installer.install(what, request.optString("model"));
                JSONObject installed = new JSONObject().put("ok", true);
                return new HttpResponse(200, installed.toString());
            case "/voice/transcribe":
                HttpResponse response2 = requirePost(method);
                if (response2 != null) {
                    return response2;
                }
                String mediaPath = request.optString("path");
                // An empty path string means the field was absent or blank; that gives a 400 with
                // an example of the expected body.
                if (mediaPath.length() == 0) {
                    return new HttpResponse(400, Registrar.jsonPair("error", "send {\"path\": \"/a/media/file\"}", "toString(...)"));
                }
                if (!new File(mediaPath).isFile()) {
                    return new HttpResponse(404, Registrar.jsonPair("error", "no such file: ".concat(mediaPath), "toString(...)"));
                }
                JSONObject transcript = new JSONObject();
                VoiceEngine transcriber = this.voice;
                // The file is checked again just before the work starts; if it disappears after
                // the 404 check, this throw turns into a 400 in handle.
                if (!new File(mediaPath).isFile()) {
                    throw new IllegalArgumentException("no such file: " + mediaPath);
                }
                // The transcription runs through the engine's runOnExecutor, and its result is
                // used as the text; "words" is always an empty array here.
                JSONObject transcribed = transcript.put("text", (String) transcriber.runOnExecutor(new SignInTask(transcriber, mediaPath, 2))).put("words", new JSONArray());
                return new HttpResponse(200, transcribed.toString());
            case "/voice/settings":
                // Only GET is read-only; every other method applies whichever of the three fields
                // are present and then returns the fresh status.
                if ("GET".equals(method)) {
                    return new HttpResponse(200, this.voice.status().toString());
                }
                VoiceEngine settings = this.voice;
                // Each id must exist in its catalog list, otherwise a 400 follows; the speech
                // model is saved before the language model is checked, so a request with a valid
                // sttModel and an unknown llmModel still keeps the new speech model.
                if (request.has("sttModel")) {
                    String sttId = request.getString("sttModel");
                    List sttModels = ModelCatalog.parakeetModels;
                    if (ModelCatalog.findModel(sttModels, sttId) == null) {
                        throw new IllegalArgumentException(Registrar.join("no speech model \"", sttId, "\""));
                    }
                    // The preference is written and the loaded model unloaded only when the id
                    // really changes, so resending the current id leaves a loaded model in place.
                    if (!sttId.equals(settings.savedSttId())) {
                        settings.prefs.edit().putString("sttModel", sttId).apply();
                        settings.unloadStt();
                    }
                }
                if (request.has("llmModel")) {
                    String llmId = request.getString("llmModel");
                    List llmModels = ModelCatalog.gemmaModels;
                    if (ModelCatalog.findModel(llmModels, llmId) == null) {
                        throw new IllegalArgumentException(Registrar.join("no language model \"", llmId, "\" on this platform"));
                    }
                    if (!llmId.equals(settings.savedLlmId())) {
                        settings.prefs.edit().putString("llmModel", llmId).apply();
                        settings.unloadLlm();
                    }
                }
                if (request.has("idleUnloadMin")) {
                    // Values outside 0 to 240 minutes are pulled to the nearest bound, e.g. 300 is
                    // stored as 240 and -5 as 0; the result is stored as a float.
                    double idleMin = MathUtils.clamp(request.getDouble("idleUnloadMin"), 0.0d, 240.0d);
                    settings.prefs.edit().putFloat("idleUnloadMin", (float) idleMin).apply();
                }
                return new HttpResponse(200, this.voice.status().toString());
            case "/voice/permission":
                HttpResponse response3 = requirePost(method);
                if (response3 != null) {
                    return response3;
                }
                // The boolean result is ignored here; the client reads the permission state from
                // the status that follows.
                this.voice.checkPermission();
                return new HttpResponse(200, this.voice.status().toString());
            case "/voice/start":
                HttpResponse response4 = requirePost(method);
                if (response4 != null) {
                    return response4;
                }
                // A missing or empty source defaults to "app", and any value other than "app" or
                // "hotkey" falls through to the 400 below without touching the session.
                String source = request.optString("source");
                if (source.length() == 0) {
                    source = "app";
                }
                if (source.equals("app") || source.equals("hotkey")) {
                    VoiceEngine listener = this.voice;
                    // The lock makes check-and-create atomic, so two concurrent starts create at
                    // most one session; a start while a session exists still answers ok true.
                    synchronized (listener.sessionLock) {
                        // a session that is already running is left as it is
                        if (listener.session == null) {
                            ModelSpec sttModel = ModelCatalog.findModel(ModelCatalog.parakeetModels, listener.savedSttId());
                            // A non-null value from the speech runtime is an error message; it is
                            // thrown as IllegalStateException and so answers 500, while a missing
                            // model throws NotInstalledException and answers 503.
                            String sttError = (String) SttNative.runtime.getValue();
                            if (sttError != null) {
                                throw new IllegalStateException(sttError);
                            }
                            if (!listener.isInstalled(sttModel)) {
                                throw new NotInstalledException("speech-to-text is not installed \u2014 install it first");
                            }
                            if (!listener.checkPermission()) {
                                throw new IllegalStateException("The microphone permission was not granted. Allow it in Settings \u2192 Apps \u2192 The Future Files \u2192 Permissions to talk to the editor; typing still works.");
                            }
                            AudioRecorder recorder = new AudioRecorder();
                            AudioSession session = new AudioSession(source, recorder);
                            // The session is published and "listening: true" is sent before
                            // recording starts, so a failed start must undo both: the catch clears
                            // the session, sends "listening: false" and rethrows for handle to
                            // report.
                            listener.session = session;
                            Function2 events = listener.eventSink;
                            JSONObject listening = new JSONObject().put("listening", true).put("source", source);
                            events.invoke("voiceState", listening);
                            try {
                                recorder.startRecording(new RecorderCallback(listener, session, 18));
                            } catch (Exception e) {
                                listener.session = null;
                                Function2 failedEvents = listener.eventSink;
                                JSONObject stopped = new JSONObject().put("listening", false).put("source", source);
                                failedEvents.invoke("voiceState", stopped);
                                throw e;
                            }
                            // Both tasks are queued only after recording has started and while the
                            // lock is still held, so they always see the new session.
                            listener.executor.execute(new ModelLoadTask(listener, 0));
                            listener.executor.execute(new JobRunner(listener, session, 3));
                        }
                    }
                    JSONObject started = new JSONObject().put("ok", true);
                    return new HttpResponse(200, started.toString());
                }
                return new HttpResponse(400, Registrar.jsonPair("error", "source must be \"app\" or \"hotkey\"", "toString(...)"));
            case "/voice/stop":
                HttpResponse response5 = requirePost(method);
                if (response5 != null) {
                    return response5;
                }
                // optBoolean treats a missing "cancel" as false; the pair carries the text first
                // and the length in seconds second.
                Pair finished = this.voice.finishListening(request.optBoolean("cancel"));
                String text = (String) finished.getFirst();
                double seconds = ((Number) finished.getSecond()).doubleValue();
                JSONObject stopResult = new JSONObject().put("text", text).put("seconds", seconds);
                return new HttpResponse(200, stopResult.toString());
            case "/assistant/chat":
                HttpResponse response6 = requirePost(method);
                if (response6 != null) {
                    return response6;
                }
                // The parsed messages are only checked to be a non-empty array; generate is passed
                // the raw body string, not the parsed object.
                JSONArray messages = request.optJSONArray("messages");
                if (messages == null || messages.length() == 0) {
                    return new HttpResponse(400, Registrar.jsonPair("error", "messages is empty", "toString(...)"));
                }
                VoiceEngine assistant = this.voice;
                // A non-null message from the language runtime means it cannot run, which answers
                // 503 instead of attempting a turn.
                String llmError = (String) LlmNative.runtime.getValue();
                if (llmError != null) {
                    throw new NotInstalledException(llmError);
                }
                JSONObject reply = assistant.generate(body, false);
                String replyError = reply.optString("error");
                // After an error caused by a memory stop, the turn is retried exactly once: the
                // model is unloaded, memory freed, and generate is called with true, but only if
                // the lighter model is installed; otherwise the first error reply is kept.
                if (replyError.length() > 0 && assistant.stoppedForMemory) {
                    assistant.stoppedForMemory = false;
                    VoiceEngine.logDiag("model", "the turn was stopped for memory \u2014 asking again once on the lighter model");
                    assistant.unloadLlm();
                    assistant.freeMemory("after a stop for memory");
                    if (assistant.isInstalled(ModelCatalog.lighterGemmaModel)) {
                        reply = assistant.generate(body, true);
                    }
                }
                // The flag is cleared on every path so a memory stop in this turn never triggers a
                // retry in a later one.
                assistant.stoppedForMemory = false;
                // The "raw" field is removed before the reply is checked for an error, so it is
                // never sent to the client in either the 200 or the 502 response.
                reply.remove("raw");
                if (reply.has("error")) {
                    String errorText = reply.getString("error");
                    // A model-level error answers 502, separate from the 503 for a missing runtime
                    // and the 500 for thrown failures.
                    return new HttpResponse(502, Registrar.jsonPair("error", errorText, "toString(...)"));
                }
                String replyJson = reply.toString();
                return new HttpResponse(200, replyJson);
            case "/assistant/look":
                // This endpoint never does any work: GET reports not ready, and every other method
                // answers 503 with the engine's previewMessage.
                if ("GET".equals(method)) {
                    JSONObject lookStatus = new JSONObject().put("ready", false).put("missing", "unsupported");
                    return new HttpResponse(200, lookStatus.toString());
                }
                JSONObject lookFailure = new JSONObject().put("ok", false).put("error", this.voice.previewMessage).put("missing", "unsupported");
                return new HttpResponse(503, lookFailure.toString());
            case "/media/silences":
                // Parameters come from the query string, and no method check is made, so GET and
                // POST behave alike.
                String audioPath = QueryParams.getQueryParam(query, "path");
                if (audioPath.length() == 0) {
                    return new HttpResponse(400, Registrar.jsonPair("error", "no path", "toString(...)"));
                }
                if (!new File(audioPath).isFile()) {
                    return new HttpResponse(404, Registrar.jsonPair("error", "no such file: ".concat(audioPath), "toString(...)"));
                }
                // A missing or unparsable value falls back to the default, e.g. db=abc uses -35 dB
                // and min=abc uses 0.6 seconds.
                Double dbParam = DoubleParser.parseOrNull(QueryParams.getQueryParam(query, "db"));
                double threshold = dbParam != null ? dbParam.doubleValue() : -35.0d;
                Double minParam = DoubleParser.parseOrNull(QueryParams.getQueryParam(query, "min"));
                double minSeconds = minParam != null ? minParam.doubleValue() : 0.6d;
                // The threshold must lie in -120 to 0 dB and the minimum length in (0, 600]
                // seconds; 0 dB is allowed, 0 seconds is not.
                if (threshold > 0.0d || threshold < -120.0d) {
                    return new HttpResponse(400, Registrar.jsonPair("error", "db must be a negative number of decibels, e.g. -35", "toString(...)"));
                }
                if (minSeconds <= 0.0d || minSeconds > 600.0d) {
                    return new HttpResponse(400, Registrar.jsonPair("error", "min must be a positive number of seconds, e.g. 0.6", "toString(...)"));
                }
                VoiceEngine analyzer = this.voice;
                if (!new File(audioPath).isFile()) {
                    throw new IllegalArgumentException("no such file: " + audioPath);
                }
                // The audio is split into frames of 320 samples, which at the 16000 samples per
                // second used for the duration below is 20 ms each; leftover samples after the
                // last full frame are not examined for silence.
                float[] samples = AudioDecoder.decodeAudioFile(audioPath);
                JSONArray silences = new JSONArray();
                Ref.IntRef silenceRun = new Ref.IntRef();
                silenceRun.element = -1;
                int frames = samples.length / 320;
                for (int frame = 0; frame < frames; frame++) {
                    int from = frame * 320;
                    int to = from + 320;
                    double energy = 0.0d;
                    for (int i = from; i < to; i++) {
                        double sample = samples[i];
                        energy += sample * sample;
                    }
                    // RMS level of the frame in decibels
                    double levelDb = Math.log10(Math.sqrt(energy / 320) + 1.0E-9d) * 20.0d;
                    // silenceRun holds the first quiet frame of the current run, or -1 while no
                    // run is open; a loud frame hands the run and its end frame to addSegment
                    // along with the minimum length.
                    if (levelDb < threshold) {
                        if (silenceRun.element < 0) {
                            silenceRun.element = frame;
                        }
                    } else if (silenceRun.element >= 0) {
                        VoiceEngine.addSegment(silenceRun, minSeconds, silences, analyzer, frame);
                    }
                }
                // A run still open at the end of the audio is closed at the frame count, so
                // trailing silence is reported too.
                if (silenceRun.element >= 0) {
                    VoiceEngine.addSegment(silenceRun, minSeconds, silences, analyzer, frames);
                }
                // Duration is rounded to three decimals, e.g. 48000 samples give 3.0 seconds and
                // 16001 samples give 1.0.
                JSONObject silenceReport = new JSONObject().put("duration", Math.rint((samples.length / 16000.0d) * 1000) / 1000).put("silences", silences);
                return new HttpResponse(200, silenceReport.toString());
            case "/stock/pd":
                WikimediaSearch searcher = this.stock;
                String queryText = QueryParams.getQueryParam(query, "q");
                String kind = QueryParams.getQueryParam(query, "kind");
                Integer pageParam = IntParser.parseOrNull(QueryParams.getQueryParam(query, "page"));
                // A missing page defaults to 1, and the search call later raises 0 or negative
                // pages to 1.
                int page = pageParam != null ? pageParam.intValue() : 1;
                String catId = QueryParams.getQueryParam(query, "cat");
                String searchText = StringUtils.normalize(queryText).toString();
                String note;
                if (catId.length() > 0) {
                    // "category" or "category/subcategory"
                    List catPath = StringUtils.split(catId, new char[]{'/'}, 2, 2);
                    // The category list is read through a lazy value on each access in the loop.
                    int catCount = ((JSONArray) searcher.categories.getValue()).length();
                    JSONObject category = null;
                    int catIndex = 0;
                    lookup:
                    while (catIndex < catCount) {
                        JSONObject candidate = ((JSONArray) searcher.categories.getValue()).getJSONObject(catIndex);
                        // Categories are scanned in order; when the path has a second part and
                        // this category's subs hold no match, the scan moves on to later entries,
                        // while a category with no subs at all stops it with nothing found.
                        if (candidate.optString("id").equals(catPath.get(0))) {
                            if (catPath.size() == 1) {
                                category = candidate;
                                break;
                            }
                            JSONArray subs = candidate.optJSONArray("subs");
                            // a matching category without subcategories ends the lookup
                            if (subs == null) {
                                break;
                            }
                            int subCount = subs.length();
                            for (int subIndex = 0; subIndex < subCount; subIndex++) {
                                JSONObject sub = subs.getJSONObject(subIndex);
                                if (sub.optString("id").equals(catPath.get(1))) {
                                    category = sub;
                                    break lookup;
                                }
                            }
                        }
                        catIndex++;
                    }
                    // An unknown category or subcategory gives a 400 carrying the id as sent.
                    if (category == null) {
                        throw new IllegalArgumentException(Registrar.join("no category \"", catId, "\""));
                    }
                    // The category only fills in what the request left empty, so an explicit q or
                    // kind overrides its defaults.
                    if (searchText.length() == 0) {
                        searchText = category.optString("q");
                    }
                    if (kind.length() == 0) {
                        kind = category.optString("kind");
                    }
                    note = category.optString("note");
                } else {
                    note = "";
                }
                // With no category and no text, or a category without a "q", the search is refused
                // with a 400.
                if (StringUtils.isBlank(searchText)) {
                    throw new IllegalArgumentException("type something to search for");
                }
                // Matching is case-insensitive, e.g. "Photos" becomes "photos" and maps to the
                // image kind; "audio" and "sound" both reach sfx, and audio also adds music.
                String kindKey = kind.toLowerCase(Locale.ROOT);
                List kinds;
                switch (kindKey) {
                    case "":
                    case "any":
                        kinds = ArrayUtil.asList(new String[]{"video", "image", "music"});
                        break;
                    case "audio":
                        kinds = ArrayUtil.asList(new String[]{"music", "sfx"});
                        break;
                    case "image":
                        kinds = SingletonLists.forKind("image");
                        break;
                    case "music":
                        kinds = SingletonLists.forKind("music");
                        break;
                    case "photo":
                        kinds = SingletonLists.forKind("image");
                        break;
                    case "photos":
                        kinds = SingletonLists.forKind("image");
                        break;
                    case "sfx":
                        kinds = SingletonLists.forKind("sfx");
                        break;
                    case "sound":
                        kinds = SingletonLists.forKind("sfx");
                        break;
                    case "video":
                        kinds = SingletonLists.forKind("video");
                        break;
                    case "visual":
                        kinds = ArrayUtil.asList(new String[]{"video", "image"});
                        break;
                    default:
                        throw new IllegalArgumentException("This phone finds video, photos and sound.");
                }
                JSONArray errors = new JSONArray();
                ArrayList results = new ArrayList();
                for (String kindName : (List<String>) kinds) {
                    try {
                        // Each kind asks for 12 results when several kinds are searched and 20
                        // when just one is; a failing kind is logged and noted in errors, adds
                        // nothing to results, and does not stop the others.
                        results.add(searcher.search(Math.max(1, page), kinds.size() > 1 ? 12 : 20, searchText, kindName));
                    } catch (Exception e) {
                        Log.w("TFFVoice", "commons search failed", e);
                        String message = e.getMessage();
                        if (message == null) {
                            message = e.getClass().getSimpleName();
                        }
                        errors.put("Wikimedia Commons: ".concat(message));
                    }
                }
                JSONArray items = new JSONArray();
                HashSet seen = new HashSet();
                int round = 0;
                // interleave the kinds: one result of each per round, skipping ids already taken
                while (!results.isEmpty()) {
                    // Rounds stop once no kind's list has an element at the current index.
                    boolean anyLeft = false;
                    for (Object pending : results) {
                        if (round < ((List) pending).size()) {
                            anyLeft = true;
                            break;
                        }
                    }
                    if (!anyLeft) {
                        break;
                    }
                    Iterator it = results.iterator();
                    while (it.hasNext()) {
                        List batch = (List) it.next();
                        if (round < batch.size()) {
                            JSONObject item = (JSONObject) batch.get(round);
                            if (seen.add(item.getString("id"))) {
                                // Only items actually returned are cached by id, which is what
                                // lets a later fetch for that id succeed.
                                searcher.cacheEntries.put(item.getString("id"), item);
                                items.put(item);
                            }
                        }
                    }
                    round++;
                }
                JSONObject found = new JSONObject().put("items", items).put("errors", errors);
                // a full page for any kind means there may be more
                boolean more = false;
                for (Object full : results) {
                    // The same 12-or-20 page size as the request is the threshold for a full page.
                    if (((List) full).size() >= (kinds.size() > 1 ? 12 : 20)) {
                        more = true;
                        break;
                    }
                }
                JSONObject searchResult = found.put("more", more);
                // The note is added only when the category supplied one.
                if (note.length() > 0) {
                    searchResult.put("note", note);
                }
                String searchJson = searchResult.toString();
                return new HttpResponse(200, searchJson);
            case "/stock/pd/covers":
                // Covers are never produced here: the map is always empty and "done" is always
                // true.
                JSONObject coversResult = new JSONObject().put("covers", new JSONObject()).put("done", true);
                return new HttpResponse(200, coversResult.toString());
            case "/stock/pd/cats":
                WikimediaSearch catalog = this.stock;
                // The category array is returned exactly as loaded, subcategories included.
                JSONObject catsResult = new JSONObject().put("cats", (JSONArray) catalog.categories.getValue());
                return new HttpResponse(200, catsResult.toString());
            case "/stock/pd/fetch":
                HttpResponse response7 = requirePost(method);
                if (response7 != null) {
                    return response7;
                }
                WikimediaSearch fetcher = this.stock;
                String itemId = request.optString("id");
                // Only ids cached by an earlier search can be fetched; anything else, including
                // ids from before the cache was emptied, gives a 400 asking for a new search.
                JSONObject cached = (JSONObject) fetcher.cacheEntries.get(itemId);
                if (cached == null) {
                    throw new IllegalArgumentException("that result has expired \u2014 search again and import it from the new results");
                }
                Uri uri = Uri.parse(cached.getString("url"));
                Uri uploads = Uri.parse(WikimediaSearch.uploadBase);
                // Scheme and host must both match those of uploadBase, so a URL on any other host
                // or over another scheme is refused with a 400 before any connection is opened.
                if (!uploads.getScheme().equals(uri.getScheme()) || !uploads.getHost().equals(uri.getHost())) {
                    throw new IllegalArgumentException(Registrar.join("refusing to download from ", uri.getHost(), ": only public-domain files from Wikimedia Commons are fetched on this phone"));
                }
                File cacheDir = fetcher.cacheDir;
                File targetDir = new File(cacheDir, "public-domain");
                // The mkdirs result is not checked; a directory that already exists is fine.
                targetDir.mkdirs();
                String lastPathSegment = uri.getLastPathSegment();
                // The extension comes from the URL's last path segment, lowercased, with "bin"
                // when none is found.
                String ext = StringUtils.extOrDefault(lastPathSegment == null ? "" : lastPathSegment, '.', "bin").toLowerCase(Locale.ROOT);
                String title = cached.getString("title");
                // The file name comes from the title: a trailing 2 to 4 character extension is
                // dropped, then every character other than letters, digits, space, dot, underscore
                // and hyphen, e.g. "Sunset over Bay!.jpg" becomes "Sunset over Bay", before
                // normalizing and cutting to 60 characters.
                Pattern extPattern = Pattern.compile("\\.[A-Za-z0-9]{2,4}$");
                Matcher titleMatcher = extPattern.matcher(title);
                String withoutExt = titleMatcher.replaceAll("");
                Pattern unsafePattern = Pattern.compile("[^\\p{L}\\p{N} ._-]");
                Matcher nameMatcher = unsafePattern.matcher(withoutExt);
                String cleaned = nameMatcher.replaceAll("");
                String baseName = StringUtils.truncate(60, StringUtils.normalize(cleaned).toString());
                // A title that cleans down to nothing still yields a usable name.
                if (baseName.length() == 0) {
                    baseName = "public-domain";
                }
                File target = new File(targetDir, Registrar.joinWithDot(baseName, ".", ext));
                // An existing non-empty file with the same name is reused without downloading, so
                // two items whose titles clean to the same name and share an extension get the
                // same file.
                if (!target.isFile() || target.length() <= 0) {
                    // download into a .part file and rename it once complete
                    File partFile = new File(targetDir, Registrar.appendSuffix(target.getName(), ".part"));
                    String url = uri.toString();
                    // A status other than 200 becomes an IOException, which handle reports as 500;
                    // the connection is disconnected first.
                    HttpURLConnection connection = WikimediaSearch.openWikiConnection(url);
                    if (connection.getResponseCode() != 200) {
                        IOException failed = new IOException(Registrar.prefixInt(connection.getResponseCode(), "Wikimedia answered HTTP "));
                        connection.disconnect();
                        throw failed;
                    }
                    InputStream inputStream = connection.getInputStream();
                    // The output stream is closed before the input stream; on failure each is
                    // closed with the error passed along and the error rethrown, leaving only the
                    // .part file behind.
                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(partFile);
                        try {
                            StreamUtils.copy(inputStream, fileOutputStream, 65536);
                        } catch (Throwable th) {
                            CloseUtils.closeSafely(fileOutputStream, th);
                            throw th;
                        }
                        CloseUtils.closeSafely(fileOutputStream, null);
                    } catch (Throwable th2) {
                        CloseUtils.closeSafely(inputStream, th2);
                        throw th2;
                    }
                    CloseUtils.closeSafely(inputStream, null);
                    // The target name appears only after a successful rename, so a non-empty
                    // target file is never a partial download left by this code.
                    if (!partFile.renameTo(target)) {
                        throw new IOException(Registrar.concat("could not save ", target.getName()));
                    }
                    Log.i("TFFVoice", "public domain: saved " + target.getName() + " (" + target.length() + " bytes, " + cached.getString("licence") + ')');
                }
                // "files" repeats the saved path in a one-element array, and "asset" is always
                // false for these downloads.
                JSONObject fetchResult = new JSONObject().put("path", target.getAbsolutePath()).put("dir", targetDir.getAbsolutePath()).put("asset", false).put("item", cached).put("files", new JSONArray().put(target.getAbsolutePath()));
                return new HttpResponse(200, fetchResult.toString());
            default:
                // No path in allowedPaths reaches this case, so it only answers callers that use
                // the string handle or route directly.
                result = new HttpResponse(404, Registrar.jsonPair("error", "no such endpoint", "toString(...)"));
                return result;
        }
    }
}
