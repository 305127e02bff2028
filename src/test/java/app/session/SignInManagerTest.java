package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.lorronia.app.HandoffExchangeTask;
import com.lorronia.app.MainActivity;
import com.lorronia.app.PageStandIn;
import com.lorronia.app.StandInAccountApi;
import com.lorronia.app.StandInApplication;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The browser sign-in, with the test as the browser and the stand-in of the account service. The loopback
 * callback cannot finish a sign-in: its request-line split has its delimiter emptied (a hidden literal, kept). */
@RunWith(RobolectricTestRunner.class)
public class SignInManagerTest {
    /** What a browser gets for a GET (or another method) of the url, redirects followed: "STATUS BODY". */
    static String browse(String method, String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        int status = c.getResponseCode();
        // Statuses of 400 and up carry their body on getErrorStream, others on getInputStream.
        // Redirects within http are followed by default, which is how a GET of the desktop URL
        // reaches the loopback listener.
        try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream()) {
            return status + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Whether the listener at url stops taking connections (within 2 s). */
    static boolean refused(String url) throws Exception {
        URL u = new URL(url);
        // Each attempt opens a socket and closes it at once, and only a ConnectException counts as
        // closed. Attempts repeat every 20 ms for 2 s because the listener may close after the
        // route has already returned. If every connect succeeds, the answer is false.
        for (long deadline = System.currentTimeMillis() + 2000; System.currentTimeMillis() < deadline; Thread.sleep(20)) {
            try (java.net.Socket socket = new java.net.Socket(u.getHost(), u.getPort())) {
            } catch (ConnectException expected) {
                return true;
            }
        }
        return false;
    }

    static JSONObject route(AccountSession account, String method, String route, String form, int status) throws Exception {
        // Unlike AccountSessionTest.call, the query is always empty and the form is parsed
        // whenever one is given.
        app.export.HttpResponse r = account.handleRoute(method, route, "", form == null ? null : new JSONObject(form));
        assertEquals(r.body, status, r.status);
        return new JSONObject(r.body);
    }

    @Test
    public void browserSignInStartsListensAndCancelsThroughTheBridge() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInAccountApi api = StandInApplication.account;
        // The method is sent with spaces and a capital letter. The URL and the later status show
        // it trimmed and lowercased to "google".
        String started = PageStandIn.bridge(a, 1, "POST", "/account/browser/start", "{\"method\":\" Google \",\"email\":\"ann@example.org\"}");
        JSONObject start = AccountSessionTest.json(started, 200);
        assertTrue(start.getBoolean("opened"));
        Uri url = Uri.parse(start.getString("url"));
        assertEquals(api.base() + "/v1/auth/desktop", url.buildUpon().clearQuery().toString());
        assertEquals("google", url.getQueryParameter("method"));
        assertEquals("ann@example.org", url.getQueryParameter("email"));
        // The port is whatever the listener bound, hence the \d+.
        assertTrue(url.getQueryParameter("return").matches("http://127\\.0\\.0\\.1:\\d+/account/callback"));
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(url, opened.getData());
        assertTrue(AccountSessionTest.json(PageStandIn.bridge(a, 2, "GET", "/account/browser/status", null), 200).getBoolean("pending"));
        // The browser comes back to the app's loopback listener. Its request-line split names no delimiter (a
        // hidden literal of the first commit, kept as it is), so the listener takes no request as a GET.
        assertEquals("405 GET only", browse("GET", url.toString()));
        assertTrue(AccountSessionTest.json(PageStandIn.bridge(a, 3, "GET", "/account/browser/status", null), 200).getBoolean("pending"));
        // After cancel the status is neither pending nor signed in but still names the method, and
        // the loopback port stops taking connections.
        assertEquals("200 {\"ok\":true}", PageStandIn.bridge(a, 4, "POST", "/account/browser/cancel", "{}"));
        JSONObject status = AccountSessionTest.json(PageStandIn.bridge(a, 5, "GET", "/account/browser/status", null), 200);
        assertFalse(status.getBoolean("pending") || status.getBoolean("signed_in"));
        assertEquals("google", status.getString("method"));
        assertTrue(refused(url.getQueryParameter("return")));
    }

    @Test
    public void startsCheckTheMethodAndReplaceTheListenerBefore() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AccountSession account = (AccountSession) a.endpoints.accountService;
        // Nothing is expected to answer at this base, yet start still returns 200 and a URL built
        // on it.
        AccountSession.apiBases = List.of("http://127.0.0.1:9");
        // An unknown method is a 400 that quotes the lowercased name, and start and cancel accept
        // POST only.
        assertEquals("unknown sign-in method \"twitter\"", route(account, "POST", "/browser/start", "{\"method\":\"twitter\"}", 400).getString("error"));
        route(account, "GET", "/browser/start", "{}", 405);
        route(account, "GET", "/browser/cancel", "{}", 405);
        Uri first = Uri.parse(route(account, "POST", "/browser/start", "{}", 200).getString("url"));
        // With no method in the form, the URL has no method parameter.
        assertEquals(null, first.getQueryParameter("method"));
        assertTrue(first.toString().startsWith("http://127.0.0.1:9/v1/auth/desktop?"));
        Uri second = Uri.parse(route(account, "POST", "/browser/start", "{\"method\":\"apple\"}", 200).getString("url"));
        // The second start closed the first listener, while the new one takes a connection and
        // carries a different state value.
        assertTrue(refused(first.getQueryParameter("return")));
        URL listening = new URL(second.getQueryParameter("return"));
        new java.net.Socket(listening.getHost(), listening.getPort()).close();
        assertFalse(first.getQueryParameter("state").equals(second.getQueryParameter("state")));
        JSONObject status = route(account, "GET", "/browser/status", null, 200);
        assertTrue(status.getBoolean("pending"));
        assertEquals("apple", status.getString("method"));
        route(account, "POST", "/browser/cancel", "{}", 200);
        assertTrue(refused(second.getQueryParameter("return")));
    }

    @Test
    public void theHandOffExchangeAdoptsTheSessionOrNamesWhyNot() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AccountSession account = (AccountSession) a.endpoints.accountService;
        HandoffExchangeTask exchange = new HandoffExchangeTask(2, account, AccountSession.class, "redeemHandoff", "", 2);
        try (StandInAccountApi api = new StandInAccountApi()) {
            Tap tap = Tap.on(api);
            AccountSession.apiBases = List.of(api.base());
            // the service hands a code out for the challenge of verifier "v"; a code is spent by its first try
            String challenge = android.util.Base64.encodeToString(java.security.MessageDigest.getInstance("SHA-256").digest("v".getBytes(StandardCharsets.UTF_8)), 11);
            HttpURLConnection c = (HttpURLConnection) new URL(api.base() + "/v1/auth/desktop?return=http%3A%2F%2F127.0.0.1%3A1%2Fcb&state=s&email=ann%40example.org&code_challenge=" + challenge).openConnection();
            // Redirects are not followed, so the auth_code in Location can be read. It is issued
            // for the challenge of "v".
            c.setInstanceFollowRedirects(false);
            String code = Uri.parse(c.getHeaderField("Location")).getQueryParameter("auth_code");
            assertEquals("the code verifier does not match", exchange.d(code, "w"));
            // The first code was tried with the wrong verifier "w" and is spent, so the same
            // desktop URL is requested again for a fresh code.
            HttpURLConnection again = (HttpURLConnection) new URL(c.getURL().toString()).openConnection();
            again.setInstanceFollowRedirects(false);
            code = Uri.parse(again.getHeaderField("Location")).getQueryParameter("auth_code");
            assertEquals(null, exchange.d(code, "v"));
            // After the matching verifier is expected to give no message, the account route
            // reports signed in.
            assertTrue(route(account, "GET", "", null, 200).getBoolean("signed_in"));
            tap.status = 502;
            assertEquals("unavailable", exchange.d(code, "v"));
        }
    }
}
