// Stand-in for the account service (AccountSession.apiBases; the real one is https://api.appsite.example): sign-in
// by an emailed code or link, by a Google or Apple id token, by a passkey, or by the browser's hand-off code with its
// PKCE check; refresh, /v1/me, the display name, sessions and their revocation, logout, the providers and the billing
// portal. The mail it would send (the code and the link) is printed on standard error. It takes an id token's email
// without checking Google's or Apple's signature (their keys are not here) and knows no passkey (nothing registers
// one). Billing answers unpaid: no Pro token is accepted, and nothing here sets `paid` (only a test may).
package com.lorronia.app;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInAccountApi extends StandInServer {
    static final SecureRandom RANDOM = new SecureRandom();

    /** One signed-in device. */
    public static final class Session {
        public final String id = code(8), email, device;
        volatile String access, refresh;
        volatile long expiresAt;

        Session(String email, String device) {
            this.email = email;
            this.device = device;
        }
    }

    /** How long an access token lasts, in seconds. */
    public volatile long expiresIn = 900;
    /** What the entitlement says. */
    public volatile boolean paid;
    /** The sessions by access token and by refresh token. */
    public final Map<String, Session> access = new ConcurrentHashMap<>(), refresh = new ConcurrentHashMap<>();
    /** The last code mailed to each address. */
    public final Map<String, String> mailed = new ConcurrentHashMap<>();
    /** Email sign-ins by pending id: email, code, whether the mail's link was opened. */
    final Map<String, String[]> pending = new ConcurrentHashMap<>();
    /** Hand-off codes: email, PKCE challenge ("" when the code was asked for without one). */
    final Map<String, String[]> handoffs = new ConcurrentHashMap<>();
    final Map<String, String> names = new ConcurrentHashMap<>();

    public StandInAccountApi() throws IOException {
    }

    static String code(int length) {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder out = new StringBuilder();
        while (out.length() < length) out.append(letters.charAt(RANDOM.nextInt(letters.length())));
        return out.toString();
    }

    static String token() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** The session of a valid access token (or "Bearer token"), else null. */
    public Session session(String token) {
        Session s = token == null ? null : access.get(token.replaceFirst("^Bearer ", ""));
        return s != null && s.expiresAt > System.currentTimeMillis() ? s : null;
    }

    /** What /v1/me tells of a session: the user, the entitlement and the user's sessions. */
    public JSONObject me(Session s) throws Exception {
        JSONArray sessions = new JSONArray();
        for (Session other : refresh.values()) {
            if (other.email.equals(s.email)) sessions.put(new JSONObject().put("id", other.id).put("device", other.device).put("current", other == s));
        }
        return new JSONObject().put("user", new JSONObject().put("email", s.email).put("display_name", names.getOrDefault(s.email, "")))
                .put("entitlement", entitlement()).put("session_id", s.id).put("sessions", sessions);
    }

    public JSONObject entitlement() throws Exception {
        return new JSONObject().put("plan", paid ? "pro" : "free").put("paid", paid);
    }

    @Override
    protected void handle(HttpExchange ex) throws Exception {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject in = body.isBlank() ? new JSONObject() : new JSONObject(body);
        Map<String, String> q = query(ex);
        Session me = session(ex.getRequestHeaders().getFirst("Authorization"));
        String call = ex.getRequestMethod() + " " + ex.getRequestURI().getPath(), device = in.optString("device");
        switch (call) {
            case "POST /v1/auth/email/start": {
                String email = in.optString("email").trim(), id = token(), code = code(8);
                if (email.isEmpty()) {
                    json(ex, 400, error("an email address is required"));
                    break;
                }
                pending.put(id, new String[]{email, code, ""});
                mailed.put(email, code);
                System.err.println("[account stand-in] mail to " + email + ": your sign-in code is " + code + ", or open "
                        + base() + "/v1/auth/email/link?pending_id=" + id + "&code=" + code);
                json(ex, 200, new JSONObject().put("pending_id", id).put("expires_in", 900));
                break;
            }
            case "GET /v1/auth/email/link": {
                // the mail's link, opened by its reader: the device that polls is signed in
                String[] p = pending.get(q.getOrDefault("pending_id", ""));
                boolean ok = p != null && p[1].equals(q.get("code"));
                if (ok) p[2] = "opened";
                send(ex, ok ? 200 : 404, "text/plain; charset=utf-8", (ok ? "Signed in: go back to the app." : "This link has expired.").getBytes(StandardCharsets.UTF_8));
                break;
            }
            case "POST /v1/auth/email/verify": {
                String email = in.optString("email"), code = in.optString("code").toUpperCase(Locale.ROOT);
                for (Map.Entry<String, String[]> p : pending.entrySet()) {
                    if (p.getValue()[0].equalsIgnoreCase(email) && p.getValue()[1].equals(code) && pending.remove(p.getKey()) != null) {
                        issue(ex, new Session(p.getValue()[0], device));
                        return;
                    }
                }
                json(ex, 400, error("that code is not right"));
                break;
            }
            case "POST /v1/auth/email/poll": {
                String[] p = pending.get(in.optString("pending_id"));
                if (p == null) json(ex, 404, error("that sign-in has expired — start again"));
                else if (p[2].isEmpty()) json(ex, 200, new JSONObject().put("pending", true));
                else if (pending.remove(in.optString("pending_id")) != null) issue(ex, new Session(p[0], device));
                break;
            }
            case "POST /v1/auth/google":
            case "POST /v1/auth/apple": {
                JSONObject claims = claims(in.optString(call.endsWith("google") ? "id_token" : "identity_token"));
                if (claims == null || claims.optString("email").isEmpty() || in.has("nonce") && !in.getString("nonce").equals(claims.optString("nonce"))) {
                    json(ex, 401, error("that id token is not valid"));
                } else {
                    issue(ex, new Session(claims.getString("email"), device));
                }
                break;
            }
            case "POST /v1/auth/webauthn/login/options":
                json(ex, 200, new JSONObject().put("challenge", token()).put("rp_id", in.optString("rp_id", "localhost"))
                        .put("timeout", 60000).put("allow_credentials", new JSONArray()));
                break;
            case "POST /v1/auth/webauthn/login/verify":
                json(ex, 401, error("no passkey is registered for that credential"));
                break;
            case "GET /v1/auth/desktop": {
                // the browser's sign-in page: the email it is given signs in, and the browser goes back with a hand-off code
                String to = q.getOrDefault("return", "") + "?state=" + URLEncoder.encode(q.getOrDefault("state", ""), "UTF-8");
                if (q.getOrDefault("email", "").isEmpty()) {
                    to += "&error=login_required&error_description=" + URLEncoder.encode("give the email address to sign in with", "UTF-8");
                } else {
                    String code = token();
                    handoffs.put(code, new String[]{q.get("email"), q.getOrDefault("code_challenge", "")});
                    to += "&auth_code=" + code;
                }
                ex.getResponseHeaders().set("Location", to);
                send(ex, 302, "text/plain", new byte[0]);
                break;
            }
            case "POST /v1/auth/handoff": {
                String[] h = handoffs.remove(in.optString("code"));
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(in.optString("code_verifier").getBytes(StandardCharsets.UTF_8));
                if (h == null) json(ex, 400, error("the hand-off code has expired"));
                else if (!h[1].isEmpty() && !h[1].equals(Base64.getUrlEncoder().withoutPadding().encodeToString(digest))) json(ex, 400, error("the code verifier does not match"));
                else issue(ex, new Session(h[0], device));
                break;
            }
            case "POST /v1/auth/refresh": {
                Session s = refresh.remove(in.optString("refresh_token"));
                if (s == null) {
                    json(ex, 401, error("refresh token revoked"));
                } else {
                    access.remove(s.access);
                    issue(ex, s);
                }
                break;
            }
            case "GET /v1/me":
            case "POST /v1/me":
                if (me == null) {
                    json(ex, 401, error("unauthorized"));
                    break;
                }
                if (call.startsWith("POST")) names.put(me.email, in.optString("display_name"));
                json(ex, 200, me(me));
                break;
            case "POST /v1/auth/claim":
                json(ex, me == null ? 401 : 400, error(me == null ? "unauthorized" : "that token is not valid"));
                break;
            case "POST /v1/auth/sessions/revoke": {
                Session s = null;
                for (Session other : refresh.values()) if (me != null && other.email.equals(me.email) && other.id.equals(in.optString("session_id"))) s = other;
                if (s != null) revoke(s);
                json(ex, me == null ? 401 : s == null ? 404 : 200, me == null ? error("unauthorized") : s == null ? error("no such session") : new JSONObject().put("ok", true));
                break;
            }
            case "GET /v1/stripe/portal":
                json(ex, me == null ? 401 : 200, me == null ? error("unauthorized") : new JSONObject().put("url", base() + "/v1/stripe/portal/" + me.id));
                break;
            case "POST /v1/auth/logout":
                if (me != null) revoke(me);
                json(ex, 200, new JSONObject().put("ok", true));
                break;
            case "GET /v1/auth/providers":
                json(ex, 200, new JSONObject().put("providers", new JSONArray().put("email").put("google").put("apple").put("passkey")));
                break;
            default:
                if (call.startsWith("GET /v1/stripe/portal/")) {
                    // the portal's page, opened in the browser
                    send(ex, 200, "text/plain; charset=utf-8", "No plan is paid: there is nothing to bill.".getBytes(StandardCharsets.UTF_8));
                } else {
                    json(ex, 404, error("no such route"));
                }
        }
    }

    void issue(HttpExchange ex, Session s) throws Exception {
        s.access = token();
        s.refresh = token();
        s.expiresAt = System.currentTimeMillis() + expiresIn * 1000;
        access.put(s.access, s);
        refresh.put(s.refresh, s);
        json(ex, 200, me(s).put("access_token", s.access).put("refresh_token", s.refresh).put("expires_in", expiresIn).put("token_type", "Bearer"));
    }

    void revoke(Session s) {
        access.remove(s.access);
        refresh.remove(s.refresh);
    }

    /** The claims of a JSON web token (its middle part), or null. */
    static JSONObject claims(String jwt) {
        try {
            return new JSONObject(new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }
}
