package app.session;

import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * A local stand-in for the remote account service and data API, on 127.0.0.1: it signs in by email code or by
 * the browser hand-off (checking the PKCE verifier against the challenge the browser brought), issues, refreshes
 * and revokes tokens, answers /v1/me for a valid bearer, and the billing plans (unpaid). `seen` keeps every call
 * as "METHOD PATH AUTHORIZATION BODY". `status` > 0 makes every answer that status.
 */
public final class FakeAccountApi implements AutoCloseable {
    public final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    public final Set<String> access = Collections.synchronizedSet(new HashSet<>());
    public final Set<String> refresh = Collections.synchronizedSet(new HashSet<>());
    final Map<String, String> challenges = Collections.synchronizedMap(new HashMap<>());
    public volatile long expiresIn = 3600;
    public volatile int status;
    public volatile String displayName = "";
    /** what /v1/me reports; only a claimed Pro token makes it true */
    public volatile boolean paid;
    int polls;
    int issued;
    final HttpServer server;

    public FakeAccountApi() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            URI uri = ex.getRequestURI();
            seen.add(ex.getRequestMethod() + " " + uri + " " + auth + " " + body);
            String[] answer;
            try {
                answer = status > 0 ? new String[]{"" + status, "{\"error\":\"unavailable\"}"}
                        : answer(ex.getRequestMethod() + " " + uri.getPath(), uri.getRawQuery(), auth, body);
            } catch (Exception e) {
                answer = new String[]{"500", JSONObject.quote(String.valueOf(e))};
            }
            int code = Integer.parseInt(answer[0]);
            if (code == 302) ex.getResponseHeaders().set("Location", answer[1]);
            byte[] out = code == 302 ? new byte[0] : answer[1].getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    String[] answer(String call, String query, String auth, String body) throws Exception {
        JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
        boolean bearer = auth != null && access.contains(auth.replace("Bearer ", ""));
        switch (call) {
            case "POST /v1/auth/email/verify":
                return in.optString("code").equals("GOODCODE") ? issue(in.getString("email")) : new String[]{"400", "{\"error\":\"that code is not right\"}"};
            case "GET /v1/auth/desktop": {
                Map<String, String> q = new HashMap<>();
                for (String pair : query.split("&")) q.put(pair.split("=", 2)[0], java.net.URLDecoder.decode(pair.split("=", 2)[1], "UTF-8"));
                String code = "hc" + challenges.size();
                challenges.put(code, q.get("code_challenge"));
                return new String[]{"302", q.get("return") + "?state=" + q.get("state") + "&auth_code=" + code};
            }
            case "POST /v1/auth/email/start":
                return new String[]{"200", new JSONObject().put("pending_id", "p-" + in.getString("email")).toString()};
            case "POST /v1/auth/email/poll":
                return polls++ == 0 ? new String[]{"200", "{\"pending\":true}"} : issue(in.getString("pending_id").substring(2));
            case "POST /v1/auth/google":
                return in.optString("id_token").equals("google-ok") ? issue("ann@gmail.example") : new String[]{"401", "{\"error\":\"bad id token\"}"};
            case "POST /v1/auth/webauthn/login/options":
                return new String[]{"200", new JSONObject().put("challenge", "c1").put("rp_id", in.optString("rp_id")).toString()};
            case "POST /v1/auth/webauthn/login/verify":
                return in.optString("credential").equals("cred-ok") ? issue("ann@example.org") : new String[]{"401", "{\"error\":\"unknown passkey\"}"};
            case "POST /v1/auth/claim":
                if (!bearer || !in.optString("tff_token").equals("TFF-OK")) return new String[]{"400", "{\"error\":\"that token is not valid\"}"};
                paid = true;
                return new String[]{"200", "{}"};
            case "GET /v1/stripe/portal":
                return bearer ? new String[]{"200", "{\"url\":\"https://billing.stripe.example/session/1\"}"} : new String[]{"401", "{}"};
            case "POST /v1/auth/sessions/revoke":
                return bearer ? new String[]{"200", "{}"} : new String[]{"401", "{}"};
            case "POST /v1/auth/handoff": {
                if (in.optString("code").equals("desk-1") && !in.has("code_verifier")) return issue("ann@example.org");
                String challenge = challenges.remove(in.optString("code"));
                String verifier = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(in.optString("code_verifier").getBytes(StandardCharsets.UTF_8)), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
                return challenge != null && challenge.equals(verifier) ? issue("ann@example.org") : new String[]{"400", "{\"error\":\"the hand-off code has expired\"}"};
            }
            case "POST /v1/auth/refresh":
                return refresh.remove(in.optString("refresh_token")) ? issue("") : new String[]{"401", "{\"error\":\"refresh token revoked\"}"};
            case "GET /v1/me":
            case "POST /v1/me":
                if (!bearer) return new String[]{"401", "{\"error\":\"unauthorized\"}"};
                if (call.startsWith("POST")) displayName = in.optString("display_name");
                return new String[]{"200", new JSONObject().put("user", new JSONObject().put("email", "ann@example.org").put("display_name", displayName))
                        .put("entitlement", new JSONObject().put("plan", paid ? "pro" : "free").put("paid", paid)).toString()};
            case "POST /v1/auth/logout":
                access.clear();
                refresh.clear();
                return new String[]{"200", "{}"};
            case "GET /v1/auth/providers":
                return new String[]{"200", "{\"providers\":[\"google\",\"apple\",\"email\",\"passkey\"]}"};
            case "GET /v1/billing/plans":
                return new String[]{"200", "{\"plans\":[{\"id\":\"pro\",\"price\":900}],\"paid\":false}"};
            case "POST /v1/ask":
                return bearer ? new String[]{"200", new JSONObject().put("answer", "asked: " + in.optString("q")).toString()}
                        : new String[]{"401", "{\"error\":\"sign in to ask\"}"};
            default:
                return new String[]{"404", "{\"error\":\"no such route\"}"};
        }
    }

    synchronized String[] issue(String email) throws Exception {
        issued++;
        access.add("a" + issued);
        refresh.add("r" + issued);
        JSONObject out = new JSONObject().put("access_token", "a" + issued).put("refresh_token", "r" + issued).put("expires_in", expiresIn);
        if (!email.isEmpty()) out.put("user", new JSONObject().put("email", email)).put("entitlement", new JSONObject().put("plan", "free").put("paid", false));
        return new String[]{"200", out.toString()};
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
