package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.export.HttpResponse;

import com.lorronia.app.MainActivity;
import com.lorronia.app.PageStandIn;
import com.lorronia.app.StandInAccountApi;
import com.lorronia.app.StandInApplication;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The account routes against the stand-in of the account service (the start's, or one of the test's own). */
@RunWith(RobolectricTestRunner.class)
public class AccountSessionTest {
    static JSONObject json(String answer, int status) throws Exception {
        // A bridge answer is a three-digit status, one separator and the JSON body, so "200 {...}"
        // gives status 200 and the body from index 4. The whole answer is the assertion message,
        // so a mismatch shows the full reply.
        assertEquals(answer, status, Integer.parseInt(answer.substring(0, 3)));
        return new JSONObject(answer.substring(4));
    }

    static JSONObject call(AccountSession account, String method, String route, String body, int status) throws Exception {
        // A body becomes the query only for a GET, which is how /open gets its URL. It becomes the
        // JSON form only when it starts with a brace. POST "{}" sends an empty query and an empty
        // form, GET with a URL sends that URL with a null form, and GET with null sends neither.
        HttpResponse r = account.handleRoute(method, route, method.equals("GET") && body != null ? body : "", body == null || !body.startsWith("{") ? null : new JSONObject(body));
        assertEquals(r.body, status, r.status);
        return new JSONObject(r.body);
    }

    /** A local address nothing listens on. */
    static String deadBase() throws Exception {
        // Port 0 lets the system pick a free port, and closing the socket when the block ends
        // releases it. Calls to the returned address are then expected to find no listener.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    /** Signs in with the code the stand-in mailed. */
    static JSONObject signIn(AccountSession account, StandInAccountApi api) throws Exception {
        call(account, "POST", "/email/start", "{\"email\":\"ann@example.org\"}", 200);
        return call(account, "POST", "/email/code", "{\"email\":\"ann@example.org\",\"code\":\"" + api.mailed.get("ann@example.org") + "\"}", 200);
    }

    @Test
    public void signsInWithAnEmailCodeAndOutThroughTheBridge() throws Exception {
        // Each bridge call carries its own increasing number, and the answers come back in the
        // "STATUS BODY" form that json takes apart.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInAccountApi api = StandInApplication.account;
        assertFalse(json(PageStandIn.bridge(a, 1, "GET", "/account", null), 200).getBoolean("signed_in"));
        assertTrue(json(PageStandIn.bridge(a, 2, "POST", "/account/email/start", "{\"email\":\"ann@example.org\"}"), 200).has("pending_id"));
        // The real code is read only after this wrong try, and it still succeeds below, so a wrong
        // code does not spend the pending one.
        assertEquals("that code is not right", json(PageStandIn.bridge(a, 3, "POST", "/account/email/code", "{\"email\":\"ann@example.org\",\"code\":\"NOPE\"}"), 400).getString("error"));
        String code = api.mailed.get("ann@example.org");
        // The email is sent with surrounding spaces, so the route has to trim it to match the
        // address the code was mailed to.
        JSONObject in = json(PageStandIn.bridge(a, 4, "POST", "/account/email/code", "{\"email\":\" ann@example.org \",\"code\":\"" + code + "\"}"), 200);
        assertTrue(in.getBoolean("signed_in"));
        assertEquals("ann@example.org", in.getJSONObject("user").getString("email"));
        assertFalse(in.getJSONObject("entitlement").getBoolean("paid"));
        assertEquals("tffandroid", in.getString("client"));
        assertEquals("Ann", json(PageStandIn.bridge(a, 5, "POST", "/account/name", "{\"display_name\":\"Ann\"}"), 200).getJSONObject("user").getString("display_name"));
        assertTrue(json(PageStandIn.bridge(a, 6, "GET", "/account", null), 200).getBoolean("signed_in"));
        assertFalse(json(PageStandIn.bridge(a, 7, "POST", "/account/logout", "{}"), 200).getBoolean("signed_in"));
        // the service was told: the session is gone there too
        String session = in.getString("session_id");
        assertTrue(api.refresh.values().stream().noneMatch(s -> s.id.equals(session)));
        // Signed out, GET /account answers with the single field signed_in and no cached account
        // fields.
        assertEquals("{\"signed_in\":false}", json(PageStandIn.bridge(a, 8, "GET", "/account", null), 200).toString());
    }

    @Test
    public void tokensAreRefreshedBeforeExpiryAndOnceAfterA401AndARefusedRefreshSignsOut() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AccountSession account = (AccountSession) a.endpoints.accountService;
        try (StandInAccountApi api = new StandInAccountApi()) {
            Tap tap = Tap.on(api);
            AccountSession.apiBases = List.of(api.base());
            assertTrue(signIn(account, api).getBoolean("signed_in"));
            // the access token is refused: one refresh, one retry
            api.access.clear();
            tap.seen.clear();
            assertTrue(call(account, "GET", "", null, 200).getBoolean("signed_in"));
            assertEquals(List.of("GET /v1/me", "POST /v1/auth/refresh", "GET /v1/me"), tap.calls());
            // 30 s left is within the 45 s margin: the session is renewed before /v1/me is asked
            api.expiresIn = 30;
            api.access.clear();
            // This call recovers from the cleared tokens by refreshing, and so it receives a token
            // with only 30 s of life. Only the next call, made with that token held, shows the
            // early renewal.
            call(account, "GET", "", null, 200);
            tap.seen.clear();
            call(account, "GET", "", null, 200);
            assertEquals(List.of("POST /v1/auth/refresh", "GET /v1/me"), tap.calls());
            // The second recorded request, GET /v1/me, carries the token the early refresh just
            // issued.
            assertTrue(tap.seen.get(1).contains("Bearer " + api.access.keySet().iterator().next()));
            // the session survives a restart through the sealed refresh token, which is not stored in the clear
            String refresh = api.refresh.keySet().iterator().next();
            String sealed = a.getSharedPreferences("com.lorronia.app.session", Context.MODE_PRIVATE).getString("refresh_token", "");
            // The stored value is Base64 text. Decoding it as ISO-8859-1 maps each byte to one
            // char, so contains would find a plain copy of the refresh token anywhere in those
            // bytes.
            assertFalse(new String(android.util.Base64.decode(sealed, 0), "ISO-8859-1").contains(refresh));
            // A second AccountSession on the same context is still signed in, and the tap shows it
            // sending the stored refresh token in the body of a refresh.
            AccountSession restarted = new AccountSession(a);
            assertTrue(call(restarted, "GET", "", null, 200).getBoolean("signed_in"));
            assertTrue(tap.seen.contains("POST /v1/auth/refresh null {\"refresh_token\":\"" + refresh + "\"}"));
            // the service forgets the session: the refresh is refused and the device signs out
            api.access.clear();
            api.refresh.clear();
            // A refused refresh still answers 200, with a note for the page. After it, both the
            // restarted and the original instance report signed out, so the stored session is gone
            // for both.
            assertEquals("the session expired — sign in again", call(restarted, "GET", "", null, 200).getString("note"));
            assertEquals("{\"signed_in\":false}", call(restarted, "GET", "", null, 200).toString());
            assertEquals("{\"signed_in\":false}", call(account, "GET", "", null, 200).toString());
        }
    }

    @Test
    public void hostsFailOverAndAnUnreachableServiceAnswersFromTheCachedAccount() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AccountSession account = (AccountSession) a.endpoints.accountService;
        try (StandInAccountApi down = new StandInAccountApi(); StandInAccountApi api = new StandInAccountApi()) {
            Tap downTap = Tap.on(down), apiTap = Tap.on(api);
            // Every reply from the first host is a 503, so sign-in asks it once and moves on to
            // the second host. downTap.seen counts what the failing host received.
            downTap.status = 503;
            AccountSession.apiBases = List.of(down.base(), api.base());
            assertTrue(signIn(account, api).getBoolean("signed_in"));
            assertEquals(1, downTap.seen.size());
            // the host that answered is asked first from then on
            assertEquals(api.base(), call(account, "GET", "/providers", null, 200).getString("public_base"));
            assertEquals(1, downTap.seen.size());
            // a 5xx on the last host is its answer
            apiTap.status = 500;
            assertEquals("unavailable", call(account, "GET", "/providers", null, 503).getString("error"));
            // The failing host's count rising to 2 shows that this single call asked both hosts.
            // With every answer a 5xx, the route replies 503 with error "unavailable".
            assertEquals(2, downTap.seen.size());
            // nothing answers: the cached account, marked offline
            AccountSession.apiBases = List.of(deadBase());
            // With only an address nothing listens on, GET of the account falls back to the cached
            // signed-in account, marked offline and still carrying its email. /providers answers
            // 502 with a reason instead.
            JSONObject offline = call(account, "GET", "", null, 200);
            assertTrue(offline.getBoolean("signed_in") && offline.getBoolean("offline"));
            assertEquals("ann@example.org", offline.getString("email"));
            assertTrue(call(account, "GET", "/providers", null, 502).getString("error").startsWith("cannot reach the account service"));
        }
    }

    @Test
    public void theOtherWaysInAndTheAccountsLinks() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AccountSession account = (AccountSession) a.endpoints.accountService;
        try (StandInAccountApi api = new StandInAccountApi()) {
            Tap tap = Tap.on(api);
            AccountSession.apiBases = List.of(api.base());
            // the email's link: the device polls until it is opened
            String pending = call(account, "POST", "/email/start", "{\"email\":\"ann@example.org\"}", 200).getString("pending_id");
            // The first recorded request, the email start, carries the client tag in its JSON
            // body.
            assertTrue(tap.seen.get(0).contains("\"client\":\"tffandroid\""));
            assertEquals("{\"pending\":true,\"signed_in\":false}", call(account, "POST", "/email/poll", "{\"pending_id\":\"" + pending + "\"}", 200).toString());
            // Opening the mailed link with the test's own HTTP client stands in for the user
            // clicking it. The next poll on the same pending_id then returns a signed-in session.
            SignInManagerTest.browse("GET", api.base() + "/v1/auth/email/link?pending_id=" + pending + "&code=" + api.mailed.get("ann@example.org"));
            assertTrue(call(account, "POST", "/email/poll", "{\"pending_id\":\"" + pending + "\"}", 200).getBoolean("signed_in"));
            // Each way in is followed by a logout, so every sign-in below starts with no session.
            call(account, "POST", "/logout", "{}", 200);
            // an id token from Google, its nonce checked
            String claims = android.util.Base64.encodeToString("{\"email\":\"ann@gmail.example\",\"nonce\":\"n1\"}".getBytes("UTF-8"), 11);
            assertEquals("that id token is not valid", call(account, "POST", "/google", "{\"id_token\":\"forged\"}", 401).getString("error"));
            assertEquals("ann@gmail.example", call(account, "POST", "/google", "{\"id_token\":\"e30." + claims + ".sig\",\"nonce\":\"n1\"}", 200).getJSONObject("user").getString("email"));
            call(account, "POST", "/logout", "{}", 200);
            assertEquals("appsite.example", call(account, "POST", "/passkey/options", "{\"email\":\"\",\"rp_id\":\"appsite.example\"}", 200).getString("rp_id"));
            // With an empty email, the options request sent on to the service has no email field
            // at all.
            assertFalse(tap.seen.get(tap.seen.size() - 1).contains("email"));
            assertEquals("no passkey is registered for that credential", call(account, "POST", "/passkey/verify", "{\"credential\":\"c1\",\"client\":\"other\"}", 401).getString("error"));
            // The client given in the form is replaced by the route's own client tag before the
            // credential is forwarded.
            assertTrue(tap.seen.get(tap.seen.size() - 1).contains("\"credential\":\"c1\",\"client\":\"tffandroid\""));
            // a hand-off code asked for without a PKCE challenge
            HttpURLConnection desk = (HttpURLConnection) new URL(api.base() + "/v1/auth/desktop?return=http%3A%2F%2F127.0.0.1%3A1%2Fcb&state=s&email=ann%40example.org").openConnection();
            // Redirects are not followed, so the Location header that carries auth_code can be
            // read. That code was issued without a challenge, so /handoff redeems it with no
            // verifier.
            desk.setInstanceFollowRedirects(false);
            String code = Uri.parse(desk.getHeaderField("Location")).getQueryParameter("auth_code");
            assertTrue(call(account, "POST", "/handoff", "{\"code\":\"" + code + "\"}", 200).getBoolean("signed_in"));
            // no Pro token is taken; the plan is paid only when the billing says so
            assertEquals("that token is not valid", call(account, "POST", "/claim", "{\"tff_token\":\"TFF-1\"}", 400).getString("error"));
            // The paid flag follows the service: the next account call after api.paid is set
            // reports it.
            assertFalse(call(account, "GET", "", null, 200).getJSONObject("entitlement").getBoolean("paid"));
            api.paid = true;
            assertTrue(call(account, "GET", "", null, 200).getJSONObject("entitlement").getBoolean("paid"));
            assertTrue(call(account, "GET", "/portal", null, 200).getBoolean("opened"));
            assertTrue(shadowOf(a).getNextStartedActivity().getDataString().startsWith(api.base() + "/v1/stripe/portal/"));
            // revoking this device's own session signs it out
            String session = call(account, "GET", "", null, 200).getString("session_id");
            // Revoking the id of the current session answers like an expired session, with the
            // sign-in-again note.
            assertEquals("the session expired — sign in again", call(account, "POST", "/session/revoke", "{\"session_id\":\"" + session + "\"}", 200).getString("note"));
        }
    }

    @Test
    public void routesCheckTheirInputAndOpenOnlyTrustedLinks() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AccountSession account = (AccountSession) a.endpoints.accountService;
        // Any route that called out would fail against a dead base, so the exact errors below come
        // from the routes' own input checks.
        AccountSession.apiBases = List.of(deadBase());
        assertEquals("POST only", call(account, "GET", "/logout", null, 405).getString("error"));
        assertEquals("an email address is required", call(account, "POST", "/email/start", "{\"email\":\" \"}", 400).getString("error"));
        // A code route with no code is checked only for its 400 status.
        call(account, "POST", "/email/code", "{\"email\":\"ann@example.org\"}", 400);
        assertEquals("id_token is required", call(account, "POST", "/google", "{}", 400).getString("error"));
        assertEquals("paste the Pro token to claim", call(account, "POST", "/claim", "{}", 400).getString("error"));
        assertEquals("a hand-off code is required", call(account, "POST", "/handoff", "{}", 400).getString("error"));
        assertEquals("session_id is required", call(account, "POST", "/session/revoke", "{}", 400).getString("error"));
        assertEquals("no such account endpoint", call(account, "GET", "/nope", null, 404).getString("error"));
        // signed out, the routes that need a session say so instead of calling out
        assertEquals("{\"signed_in\":false,\"note\":\"sign in again\"}", call(account, "POST", "/name", "{\"display_name\":\"x\"}", 200).toString());
        // /open takes its URL from the query, trims it and allows only http and https. It matches
        // the host regardless of case and starts ACTION_VIEW with the trimmed URL, its case kept.
        assertEquals("only http(s) URLs can be opened", call(account, "GET", "/open", "ftp://appsite.example/x", 400).getString("error"));
        assertEquals("evil.example is not a host this app opens", call(account, "GET", "/open", "https://evil.example/", 403).getString("error"));
        assertTrue(call(account, "GET", "/open", " https://AppSite.example/pricing ", 200).getBoolean("ok"));
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://AppSite.example/pricing", opened.getDataString());
    }
}
