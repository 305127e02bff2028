// Stand-in for the Go server (servermobile.Server; libgojni.so is not here): a small server over files under
// <dataDir>/server. It keeps the Docs tab's documents (/docs), the Code tab's files (/code/files, shown by
// /code/preview), the Upload tab's drafts (/upload/drafts) and service sign-ins (/upload/account(s), the token kept
// in the app's SecretStore), makes edit proxies (/proxy: a copy of the source), and its upload scheduler marks due
// drafts posted (signed in) or failed and tells the page through the app's Emitter. Nothing goes to a network;
// other paths (/stock/...) it leaves to the app.
package com.lorronia.go.standin;

import com.lorronia.go.servermobile.Emitter;
import com.lorronia.go.servermobile.Response;
import com.lorronia.go.servermobile.SecretStore;
import com.lorronia.go.servermobile.Server;

import java.io.File;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(value = Server.class, isInAndroidSdk = false)
public class ShadowServer {
    /** route prefix, folder under the root */
    static final String[][] STORES = {{"/docs", "docs"}, {"/code/files", "code"}, {"/code/preview", "code"}, {"/upload/drafts", "drafts"}};
    /** one server per process: the scheduler of an earlier one (an earlier run of the app) stops */
    static volatile int generation;

    File root;
    SecretStore secrets;
    Emitter emitter;
    String origin;

    static Server create(String dataDir, SecretStore secrets, Emitter emitter) {
        File root = new File(dataDir, "server");
        if (!root.isDirectory() && !root.mkdirs()) throw new IllegalStateException("cannot keep its files in " + root);
        generation++;
        Server server = new Server(root.hashCode());
        ShadowServer s = Shadow.extract(server);
        s.root = root;
        s.secrets = secrets;
        s.emitter = emitter;
        return server;
    }

    @Implementation protected void setPageOrigin(String origin) { this.origin = origin; }

    @Implementation protected String routes() { return "/proxy /docs /code/files /code/preview /upload/drafts /upload/account(s)"; }

    @Implementation protected Response handle(String method, String url, String headersJSON, byte[] body) {
        int q = url.indexOf('?');
        String path = q < 0 ? url : url.substring(0, q), query = q < 0 ? "" : url.substring(q + 1);
        try {
            if (path.equals("/proxy")) return proxy(param(query, "path"));
            if (path.equals("/upload/accounts")) return accounts();
            if (path.equals("/upload/account")) return account(method, query, body);
            for (String[] store : STORES) {
                File dir = new File(root, store[1]);
                if (path.equals(store[0])) return list(dir);
                if (path.startsWith(store[0] + "/")) {
                    // the bridge hands the path decoded already
                    return file(method, dir, path.substring(store[0].length() + 1), body, store[0].equals("/code/preview"));
                }
            }
            return ShadowResponse.unhandled();
        } catch (Exception e) {
            return ShadowResponse.error(500, String.valueOf(e.getMessage()));
        }
    }

    static String param(String query, String name) throws Exception {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
        }
        return "";
    }

    Response list(File dir) throws Exception {
        JSONArray items = new JSONArray();
        if (dir.isDirectory()) {
            try (Stream<Path> walk = Files.walk(dir.toPath())) {
                walk.filter(Files::isRegularFile).sorted().forEach(p -> items.put(new JSONObject(java.util.Map.of(
                        "name", dir.toPath().relativize(p).toString(), "size", p.toFile().length()))));
            }
        }
        return ShadowResponse.json(200, new JSONObject().put("items", items));
    }

    Response file(String method, File dir, String name, byte[] body, boolean readOnly) throws Exception {
        if (name.isEmpty() || Arrays.asList(name.split("/")).contains("..")) return ShadowResponse.error(400, "bad name: " + name);
        File f = new File(dir, name);
        if (method.equals("GET")) {
            if (!f.isFile()) return ShadowResponse.error(404, "no such file: " + name);
            String type = URLConnection.guessContentTypeFromName(name);
            type = type == null ? "application/octet-stream" : type.startsWith("text/") ? type + "; charset=utf-8" : type;
            JSONObject tag = new JSONObject().put("ETag", "\"" + Long.toHexString(f.lastModified() ^ f.length()) + "\"");
            return ShadowResponse.of(200, type, Files.readAllBytes(f.toPath()), tag);
        }
        if (readOnly) return ShadowResponse.error(405, "the preview is read only");
        if (method.equals("PUT") || method.equals("POST")) {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), body);
            return ShadowResponse.json(200, new JSONObject().put("name", name).put("size", body.length));
        }
        if (method.equals("DELETE")) {
            return ShadowResponse.json(f.delete() ? 200 : 404, new JSONObject().put("name", name).put("deleted", !f.exists()));
        }
        return ShadowResponse.error(405, method + " is not allowed here");
    }

    Response accounts() throws Exception {
        JSONArray list = new JSONArray();
        String[] names = new File(root, "accounts").list();
        for (String service : names != null ? names : new String[0]) {
            list.put(new JSONObject().put("service", service).put("signedIn", !secrets.get("upload:" + service).isEmpty()));
        }
        return ShadowResponse.json(200, new JSONObject().put("accounts", list).put("store", secrets.name()));
    }

    Response account(String method, String query, byte[] body) throws Exception {
        JSONObject in = method.equals("POST") ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
        String service = method.equals("POST") ? in.optString("service") : param(query, "service");
        if (!service.matches("[a-z0-9-]+")) return ShadowResponse.error(400, "no service named");
        File marker = new File(root, "accounts/" + service);
        if (method.equals("POST")) {
            if (in.optString("token").isEmpty()) return ShadowResponse.error(400, "no token");
            secrets.set("upload:" + service, in.getString("token"));
            marker.getParentFile().mkdirs();
            marker.createNewFile();
        } else if (method.equals("DELETE")) {
            secrets.delete("upload:" + service);
            marker.delete();
        } else {
            return ShadowResponse.error(405, "POST or DELETE");
        }
        return ShadowResponse.json(200, new JSONObject().put("service", service).put("signedIn", !secrets.get("upload:" + service).isEmpty()));
    }

    Response proxy(String source) throws Exception {
        File src = new File(source);
        if (!src.isFile()) return ShadowResponse.error(404, "no such media: " + source);
        File proxy = new File(root, "proxies/" + Integer.toHexString(source.hashCode()) + "-" + src.getName());
        if (!proxy.isFile() || proxy.lastModified() < src.lastModified()) {
            proxy.getParentFile().mkdirs();
            Files.copy(src.toPath(), proxy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return ShadowResponse.json(200, new JSONObject().put("source", source).put("path", proxy.getPath()).put("size", proxy.length()));
    }

    @Implementation protected void startScheduler() {
        int run = generation;
        Thread thread = new Thread(() -> {
            while (generation == run && root.isDirectory()) {
                sendDue();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "go-upload-scheduler");
        thread.setDaemon(true);
        thread.start();
    }

    /** Drafts whose time has come: posted when the service is signed in, else failed; each one an "upload" event. */
    void sendDue() {
        File[] drafts = new File(root, "drafts").listFiles((d, n) -> n.endsWith(".json"));
        for (File f : drafts != null ? drafts : new File[0]) {
            try {
                JSONObject draft = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                if (!draft.optString("state").equals("scheduled") || draft.optLong("at") * 1000 > System.currentTimeMillis()) continue;
                String service = draft.optString("service");
                boolean signedIn = !secrets.get("upload:" + service).isEmpty();
                draft.put("state", signedIn ? "posted" : "failed");
                if (!signedIn) draft.put("error", "not signed in to " + service);
                Files.write(f.toPath(), draft.toString().getBytes(StandardCharsets.UTF_8));
                emitter.emit("upload", new JSONObject().put("id", f.getName().replace(".json", "")).put("state", draft.get("state")).toString());
            } catch (Exception e) {
                // a draft being written: read again on the next pass
            }
        }
    }
}
