package app.api;

import app.compat.DateFormatUtil;
import app.compat.ImageFileUtils;
import app.compat.ProjectNames;
import app.compat.QueryParams;
import app.editor.EditorBridge;
import app.export.HttpResponse;
import storage.AppPaths;
import app.upload.core.ServiceAdapter;

import android.content.Context;

import com.lorronia.app.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.io.FilesKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The local server's workspace endpoints: a content-addressed store of parts
 * (files named by their SHA-256 hash), the autosave record, renaming of
 * project files and the project finder.
 *
 * Endpoints:
 * - GET  /workspace/part?h=<sha256>[&project=<path>] — one part's bytes
 * - POST/PUT /workspace/part — store raw bytes as a part, answers its hash
 * - POST /workspace/parts/have {hashes} → {have: [...]} which of these
 *   hashes the store holds
 * - GET  /project/autosave — the current autosave record
 * - POST /project/autosave {path, project} — save the project and record it
 * - POST /project/autosave/clear — mark the autosave as no longer pending
 * - POST /project/rename {path, name}
 * - GET  /project/find?q=<words> — recent and stored projects scored
 *   against the words
 * - /project/warm — answers ok and does nothing else
 */
public final class WorkspaceApi {

  public static final Set<String> endpoints = new LinkedHashSet<>(Arrays.asList(
          "/workspace/part",
          "/workspace/parts/have",
          "/project/autosave",
          "/project/autosave/clear",
          "/project/rename",
          "/project/find",
          "/project/warm"
  ));

  public final Context context;
  public final AppPaths storage;
  public final EditorBridge recents;

  // Filler words that say nothing about which project is meant; the finder
  // drops them before scoring.
  public final Set<String> stopWords;

  public WorkspaceApi(MainActivity host, AppPaths storage, EditorBridge recents) {
    this.context = host.getApplicationContext();
    this.storage = storage;
    this.recents = recents;
    this.stopWords = new LinkedHashSet<>(Arrays.asList("the", "my", "a", "an", "project", "projects", "file", "files",
            "future", "document", "called", "named", "tffproj"));
  }

  // --- routes -----------------------------------------------------------

  /**
   * Serve one of the workspace endpoints. Any exception becomes a 500
   * answer carrying its message.
   *
   * @param method The HTTP method.
   * @param endpoint One of this class's {@link #endpoints}.
   * @param query The raw query string.
   * @param body The parsed JSON request object, or null.
   * @param bytes The raw request bytes, or null.
   * @return The endpoint's answer.
   */
  public HttpResponse route(String method, String endpoint, String query, JSONObject body, byte[] bytes) {
    HttpResponse response;
    try {
      response = switch (endpoint) {
        case "/workspace/part" -> switch (method) {
          case "GET" -> getPart(query);
          case "POST", "PUT" -> storePart(bytes);
          default -> new HttpResponse(405, new JSONObject().put("error", "GET or POST").toString(), null, "application/json; charset=utf-8", Collections.emptyMap());
        };
        case "/workspace/parts/have" -> {
          if (body != null) {
            JSONArray hashes = body.optJSONArray("hashes");
            if (hashes != null) {
              JSONArray have = new JSONArray();
              outer: for (int i = 0; i < hashes.length(); i++) {
                String hash = hashes.optString(i);
                // Hashes only, enforced before the string meets any API:
                // a caller-supplied value never joins a path unchecked.
                if (hash.length() == 64) {
                  for (int c = 0; c < hash.length(); c++) {
                    char ch = hash.charAt(c);
                    if (!(('0' <= ch && ch < ':') || ('a' <= ch && ch < 'g'))) continue outer;
                  }
                  String root = storage.workspaceRoot();
                  java.io.File partsDir = new java.io.File(root, "parts");
                  partsDir.mkdirs();
                  String shard = hash.substring(0, 2);
                  java.io.File shardDir = new java.io.File(partsDir, shard);
                  if (new java.io.File(shardDir, hash).isFile()) have.put(hash);
                }
              }
              yield new HttpResponse(200, new JSONObject().put("have", have).toString(), null, "application/json; charset=utf-8", Collections.emptyMap());
            }
          }
          yield new HttpResponse(400, new JSONObject().put("error", "POST {hashes}").toString(), null, "application/json; charset=utf-8", Collections.emptyMap());
        }
        case "/project/autosave" -> {
          if (method.equals("GET")) yield new HttpResponse(200, getAutosave().toString(), null, "application/json; charset=utf-8", Collections.emptyMap());
          if (method.equals("POST")) {
            if (body != null) {
              JSONObject project = body.optJSONObject("project");
              if (project != null) {
                yield new HttpResponse(200, saveAutosave(project, body.optString("path")).toString(), null, "application/json; charset=utf-8", Collections.emptyMap());
              }
            }
            yield new HttpResponse(400, new JSONObject().put("error", "no project in the request").toString(), null, "application/json; charset=utf-8", Collections.emptyMap());
          }
          yield new HttpResponse(405, new JSONObject().put("error", "GET or POST").toString(), null, "application/json; charset=utf-8", Collections.emptyMap());
        }
        case "/project/autosave/clear" -> {
          synchronized (this) {
            JSONObject state = readAutosave();
            writeAutosave(state.put("pending", false));
          }
          yield new HttpResponse(200, new JSONObject().put("ok", true).toString(), null, "application/json; charset=utf-8", Collections.emptyMap());
        }
        case "/project/rename" -> renameProject(body);
        case "/project/find" -> new HttpResponse(200, new JSONObject().put("projects", findProjects(QueryParams.getQueryParam(query, "q"))).toString(), null, "application/json; charset=utf-8", Collections.emptyMap());
        case "/project/warm" ->
          // A no-op: it only answers ok.
          new HttpResponse(200, new JSONObject().put("ok", true).toString(), null, "application/json; charset=utf-8", Collections.emptyMap());
        default -> new HttpResponse(404, new JSONObject().put("error", "no such endpoint").toString(), null, "application/json; charset=utf-8", Collections.emptyMap());
      };
    }
    catch (Exception e) {
      String message = e.getMessage();
      if (message == null) message = e.getClass().getSimpleName();
      response = new HttpResponse(500, new JSONObject(Collections.singletonMap("error", message)).toString(), null, "application/json; charset=utf-8", Collections.emptyMap());
    }
    return response;
  }

  // --- autosave ---------------------------------------------------------

  public JSONObject saveAutosave(JSONObject project, String path) throws IOException, JSONException {
    synchronized (this) {
      String projectsDir = storage.projectsDir().getPath();
      String name, savedPath;
      if (path.length() > 0 && path.startsWith(projectsDir + "/") && isInsideFolder(new java.io.File(path), storage.projectsDir())) {
        // Already in the projects folder: save over that same file.
        name = FilesKt.getNameWithoutExtension(new java.io.File(path));
        savedPath = path;
      }
      else {
        // Anywhere else: a new "<name> – autosaved.future" in the projects
        // folder, with the characters a file name can't hold replaced.
        name = path.length() == 0 ? "Untitled" : FilesKt.getNameWithoutExtension(new java.io.File(path));
        name = name.replace("/", "-");
        name = name.replace("\\", "-");
        name = name.replace(":", "-");
        if (name.length() == 0 || name.equals(".") || name.equals("..")) name = "Untitled";
        name += " \u2013 autosaved";
        savedPath = new java.io.File(projectsDir, name + ".future").getPath();
      }
      EditorBridge.saveProject(project, savedPath);
      new ServiceAdapter(22, storage).syncParts(project.opt("workspace"), savedPath);
      String priorPath = readAutosave().optString("path");
      JSONObject state = new JSONObject()
              .put("path", savedPath)
              .put("name", name)
              .put("at", DateFormatUtil.format(new Date()))
              .put("pending", true);
      writeAutosave(state);
      if (!priorPath.equals(savedPath)) {
        recents.addRecentFile(savedPath);
      }
      return new JSONObject().put("path", savedPath).put("name", name);
    }
  }

  private static boolean isInsideFolder(java.io.File file, java.io.File dir) throws IOException {
    String base = dir.getCanonicalPath();
    if (!base.endsWith(java.io.File.separator)) base += java.io.File.separator;
    return file.getCanonicalPath().startsWith(base);
  }

  public JSONObject getAutosave() throws JSONException {
    synchronized (this) {
      JSONObject state = readAutosave();
      String path = state.optString("path");
      return new JSONObject()
              .put("path", path)
              .put("name", state.optString("name"))
              .put("at", state.optString("at"))
              .put("pending", state.optBoolean("pending"))
              .put("exists", path.length() > 0 && new java.io.File(path).isFile())
              .put("dir", storage.projectsDir().getPath());
    }
  }

  // --- the finder --------------------------------------------------------

  public JSONArray findProjects(String q) throws JSONException {
    ArrayList<String> words = tokenize(q);
    HashMap<String, JSONObject> found = new HashMap<String, JSONObject>();
    JSONArray recent = recents.getRecentState().optJSONArray("recent");
    if (recent == null) recent = new JSONArray();
    for (int i = 0, n = recent.length(); i < n; i++) {
      JSONObject r = recent.optJSONObject(i);
      if (r != null) scoreProject(this, words, found, r.optString("path"), r.optString("when"), true);
    }
    // Without words only the recent projects are listed; the folders are
    // scanned only when there is something to match against.
    if (!words.isEmpty()) {
      for (java.io.File dir : new java.io.File[] { storage.userFilesDir(), storage.projectsDir() }) {
        java.io.File[] children = dir.listFiles();
        if (children != null) {
          for (java.io.File file : children) {
            if (file.isFile()) {
              String ext = StringsKt.substringAfterLast(file.getName(), '.', "").toLowerCase(Locale.ROOT);
              String dotExt = "." + ext;
              if (dotExt.equals(".future") || dotExt.equals(".tffproj"))
                scoreProject(this, words, found, file.getPath(), DateFormatUtil.format(new Date(file.lastModified())), false);
            }
          }
        }
      }
    }
    JSONArray out = new JSONArray();
    // Highest scores first, at most 12 of them.
    List<JSONObject> results = new ArrayList<>(found.values());
    results.sort((a, b) -> Integer.compare(b.optInt("score"), a.optInt("score")));
    for (JSONObject j : results.subList(0, Math.min(12, results.size()))) {
      out.put(j);
    }
    return out;
  }

  /**
   * Score one candidate project file against the words and keep it in
   * {@code found} if it scores better than what is there for that path.
   * Recent projects get a bonus; with no words, every recent project scores.
   */
  public static void scoreProject(
			WorkspaceApi api, ArrayList<String> words, HashMap<String, JSONObject> found,
			String path, String when, boolean recent
	) throws JSONException {
    java.io.File file = new java.io.File(path);
    String name = file.getName();
    int score = 0;
    if (!words.isEmpty()) {
      String said = String.join(" ", words);
      name = String.join(" ", api.tokenize(name));
      String saidJoined = said.replace(" ", "");
      String nameJoined = name.replace(" ", "");
      if (name.equals(said) || nameJoined.equals(saidJoined)) {
        score = 100; // The whole name.
      }
      else if (name.startsWith(said) || nameJoined.startsWith(saidJoined)) {
        score = 80; // The start of the name.
      }
      else if (name.contains(said) || nameJoined.contains(saidJoined)) {
        score = 60; // Somewhere inside the name.
      }
      else {
        // Every word, each somewhere in the name.
        score = 50;
        for (String word : words) {
          if (!nameJoined.contains(word)) {
            score = 0;
            break;
          }
        }
      }
    }
    if (words.isEmpty() && recent) {
      score = 1;
    }

    if (score == 0) return;
    if (recent) score += 10;
    JSONObject prior = found.get(path);
    if (prior != null && prior.optInt("score") >= score) return;
    found.put(path, new JSONObject()
            .put("path", path).put("name", new java.io.File(path).getName())
            .put("when", when).put("recent", recent).put("score", score));
  }

  /** The words of a request, lowercased, without project extensions, marks or stop words. */
  public ArrayList<String> tokenize(String q) {
    String plain = q.toLowerCase(Locale.ROOT);
    for (String extension : Arrays.asList(".future", ".tffproj"))
      if (plain.endsWith(extension)) plain = plain.substring(0, plain.length() - extension.length());
    for (String mark : Arrays.asList(".future", ".tffproj", "-", "_", ".", "\"", "'"))
      plain = plain.replace(mark, " ");
    ArrayList<String> words = new ArrayList<>();
    for (String w : plain.split("[ \t\n]")) {
      if (w.length() > 0 && !stopWords.contains(w)) words.add(w);
    }
    return words;
  }

  // --- parts ------------------------------------------------------------

  /**
   * Hand back one part's bytes.
   * @param query The request's query, with the part's hash in h and
   *              optionally the project that holds it in project.
   * @throws IOException if the part's file could not be read
   */
  public HttpResponse getPart(String query) throws IOException, JSONException {
    String hash = QueryParams.getQueryParam(query, "h").toLowerCase(Locale.ROOT);
    if (!hash.chars().allMatch(c -> ('0' <= c && c <= '9') || ('a' <= c && c <= 'f')) || hash.length() != 64) {
      return new HttpResponse(400, new JSONObject().put("error", "not a part").toString(), null, "application/json; charset=utf-8", Collections.emptyMap());
    }
    java.io.File file = findPartFile(query);
    // A part is named by its content's hash, so its bytes never change and
    // can be cached for good.
    if (file != null) {
      byte[] bytes;
      try (FileInputStream in = new FileInputStream(file)) {
        long length = file.length();
        if (length > Integer.MAX_VALUE) {
          throw new OutOfMemoryError("File " + file + " is too big (" + length + " bytes) to fit in memory.");
        }
        int size = (int) length;
        bytes = new byte[size];
        int remaining = size;
        int offset = 0;
        while (remaining > 0) {
          int read = in.read(bytes, offset, remaining);
          if (read < 0) break;
          remaining -= read;
          offset += read;
        }
        if (remaining > 0) {
          bytes = Arrays.copyOf(bytes, offset);
        }
        else {
          // The file grew since its length was read: take the rest too.
          int next = in.read();
          if (next != -1) {
            ByteArrayOutputStream extra = new ByteArrayOutputStream(8193);
            extra.write(next);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) >= 0) {
              extra.write(buffer, 0, read);
            }
            int total = extra.size() + size;
            if (total < 0) {
              throw new OutOfMemoryError("File " + file + " is too big to fit in memory.");
            }
            byte[] tail = extra.toByteArray();
            bytes = Arrays.copyOf(bytes, total);
            System.arraycopy(tail, 0, bytes, size, extra.size());
          }
        }
      }
      return new HttpResponse(200,
              "",
              bytes,
              ImageFileUtils.detectImageMimeType(bytes),
              Collections.singletonMap("Cache-Control", "private, max-age=31536000, immutable")
      );
    }
    return new HttpResponse(404, new JSONObject().put("error", "that part is not here").toString(), null, "application/json; charset=utf-8", Collections.emptyMap());
  }

  public java.io.File findPartFile(String query) {
    String hash = QueryParams.getQueryParam(query, "h").toLowerCase(Locale.ROOT);
    if (!ImageFileUtils.isSha256Hex(hash)) return null;
    String root = storage.workspaceRoot();
    java.io.File partsDir = new java.io.File(root, "parts");
    partsDir.mkdirs();
    String shard = hash.substring(0, Math.min(2, hash.length()));
    java.io.File shardDir = new java.io.File(partsDir, shard);
    java.io.File file = new java.io.File(shardDir, hash);
    if (!file.isFile()) {
      // Not in the store: look in the named project's own ".parts" folder
      // and bring the part into the store from there.
      String project = QueryParams.getQueryParam(query, "project");
      if (project.length() > 0) {
        String extension = StringsKt.substringAfterLast(project, '.', "").toLowerCase(Locale.ROOT);
        String dot = "." + extension;
        if (dot.equals(".future") || dot.equals(".tffproj")) {
          java.io.File parts = new java.io.File(project + ".parts", hash);
          if (parts.isFile()) {
            try {
              ImageFileUtils.linkOrCopy(parts, file);
            } catch (Throwable ignored) {}
            file = file.isFile() ? file : parts;
          }
          else file = null;
        }
        else file = null;
      }
      else file = null;
    }
    return file;
  }

  /**
   * Store raw bytes as a part named by their SHA-256 hash and answer with
   * that hash. A part that is already stored is left as it is.
   */
  public HttpResponse storePart(byte[] bytes) throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
    if (bytes == null || bytes.length == 0) {
      return new HttpResponse(400, new JSONObject().put("error", "nothing to store").toString(), null, "application/json; charset=utf-8", Collections.emptyMap());
    }
    // 512 MB
    if (bytes.length > 536870912) {
      return new HttpResponse(413,
              new JSONObject().put("error",
                      "that picture is too big to keep in a project (over 512 MB)").toString(),
              null,
              "application/json; charset=utf-8",
              Collections.emptyMap());
    }
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
    StringBuilder hex = new StringBuilder();
    for (byte b : digest) {
      hex.append(String.format("%02x", b));
    }
    String hash = hex.toString();
    String root = storage.workspaceRoot();
    File partsDir = new File(root, "parts");
    partsDir.mkdirs();
    File shardDir = new File(partsDir, hash.substring(0, 2));
    File part = new File(shardDir, hash);
    if (!part.isFile()) {
      File parent = part.getParentFile();
      if (parent != null) {
        parent.mkdirs();
      }
      // Write beside the part, then move it into place.
      File tmpFile = new File(part.getPath() + ".tmp");
      FilesKt.writeBytes(tmpFile, bytes);
      part.delete();
      if (!tmpFile.renameTo(part)) {
        FilesKt.copyTo(tmpFile, part, true, 8192);
        tmpFile.delete();
      }
    }
    return new HttpResponse(200, new JSONObject().put("hash", hash).put("size", bytes.length).toString(), null, "application/json; charset=utf-8", Collections.emptyMap());
  }

  // --- autosave record and renaming ---------------------------------------

  public JSONObject readAutosave() {
    try {
      return new JSONObject(FilesKt.readText(autosaveFile(), StandardCharsets.UTF_8));
    } catch (Throwable e) {
      return new JSONObject();
    }
  }

  public HttpResponse renameProject(JSONObject body) throws JSONException {
    String path = body == null ? null : body.optString("path");
    if (path == null) path = "";
    String newName = body == null ? null : body.optString("name");
    if (path.length() == 0 || newName == null) {
      return new HttpResponse(400, new JSONObject().put("error", "POST {path, name}").toString(), null, "application/json; charset=utf-8", Collections.emptyMap());
    }
    if (!path.startsWith("/")) {
      return new HttpResponse(400, new JSONObject().put("error", "that is not a project file").toString(), null, "application/json; charset=utf-8", Collections.emptyMap());
    }
    String extension = StringsKt.substringAfterLast(path, '.', "").toLowerCase(Locale.ROOT);
    String dotExt = "." + extension;
    if (!(dotExt.equals(".future") || dotExt.equals(".tffproj"))) {
      return new HttpResponse(400, new JSONObject().put("error", "that is not a project file").toString(), null, "application/json; charset=utf-8", Collections.emptyMap());
    }
    java.io.File project = new java.io.File(path);
    if (!project.isFile()) {
      return new HttpResponse(404, new JSONObject().put("error", "the project file is not there any more").toString(), null, "application/json; charset=utf-8", Collections.emptyMap());
    }
    String name = ProjectNames.clean(newName);
    if (name.length() == 0) {
      return new HttpResponse(400, new JSONObject().put("error", "give the project a name").toString(), null, "application/json; charset=utf-8", Collections.emptyMap());
    }
    java.io.File parent = project.getParentFile();
    java.io.File target = new java.io.File(parent, name + "." + FilesKt.getExtension(project));
    if (target.getPath().equals(project.getPath())) {
      return new HttpResponse(200, new JSONObject().put("path", path).put("name", project.getName()).toString(), null, "application/json; charset=utf-8", Collections.emptyMap());
    }
    if (target.exists()) {
      return new HttpResponse(409,
              new JSONObject()
                      .put("error",
                              "there is already a project called \"" + name + "\" in that folder").toString(),
              null,
              "application/json; charset=utf-8",
              Collections.emptyMap());
    }
    if (!project.renameTo(target)) {
      return new HttpResponse(500, new JSONObject().put("error", "could not rename " + project.getName()).toString(), null, "application/json; charset=utf-8", Collections.emptyMap());
    }
    // The project's ".parts" folder follows it to the new name.
    java.io.File oldParts = new java.io.File(project.getPath() + ".parts");
    java.io.File newParts = new java.io.File(target.getPath() + ".parts");
    if (oldParts.isDirectory() && !newParts.exists()) {
      oldParts.renameTo(newParts);
    }
    recents.addRecentFile(target.getPath());
    return new HttpResponse(200, new JSONObject().put("path", target.getPath()).put("name", target.getName()).toString(), null, "application/json; charset=utf-8", Collections.emptyMap());
  }

  public void writeAutosave(JSONObject state) throws IOException, JSONException {
    final java.io.File tmpFile = new java.io.File(autosaveFile().getPath() + ".tmp");
    FilesKt.writeText(tmpFile, state.toString(2), StandardCharsets.UTF_8);
    if (!tmpFile.renameTo(autosaveFile())) {
      FilesKt.copyTo(tmpFile, autosaveFile(), true, 8192);
      tmpFile.delete();
    }
  }

  public java.io.File autosaveFile() {
    return new java.io.File(context.getFilesDir(), "autosave.json");
  }
}
