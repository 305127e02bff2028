package app.api2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.export.HttpResponse;
import app.session.Tap;

import com.lorronia.app.MainActivity;
import com.lorronia.app.PageStandIn;
import com.lorronia.app.StandInApplication;
import com.lorronia.app.StandInDataApi;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The data API forwarder, against the stand-in of the data API (which answers with what it was sent). */
@RunWith(RobolectricTestRunner.class)
public class ApiProxyTest {
    /**
     * Checks the three-digit status, showing the whole reply if it fails, and parses the rest as
     * JSON.
     */
    static JSONObject json(String answer, int status) throws Exception {
        assertEquals(answer, status, Integer.parseInt(answer.substring(0, 3)));
        return new JSONObject(answer.substring(4));
    }

    @Test
    public void forwardsAllowedCallsWithTheAccountsToken() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // signed out: no token goes with the call
        JSONObject plans = json(PageStandIn.bridge(a, 1, "GET", "/api/v1/billing/plans?currency=eur", null), 200);
        // The /api prefix is removed before forwarding, and the query arrives as key/value pairs.
        assertEquals("{\"currency\":\"eur\"}", plans.getJSONObject("query").toString());
        assertEquals("/v1/billing/plans", plans.getString("path"));
        assertFalse(plans.getBoolean("signed_in") || plans.getJSONObject("entitlement").getBoolean("paid"));
        PageStandIn.bridge(a, 2, "POST", "/account/email/start", "{\"email\":\"ann@example.org\"}");
        String code = StandInApplication.account.mailed.get("ann@example.org");
        assertTrue(PageStandIn.bridge(a, 3, "POST", "/account/email/code", "{\"email\":\"ann@example.org\",\"code\":\"" + code + "\"}").startsWith("200 "));
        JSONObject asked = json(PageStandIn.bridge(a, 4, "POST", "/v1/ask", "{\"q\":\"why\"}"), 200);
        assertEquals("why", asked.getJSONObject("body").getString("q"));
        assertEquals("ann@example.org", asked.getJSONObject("user").getString("email"));
        // A path outside the forwarded set is answered 404 locally.
        assertEquals("404 {\"error\":\"endpoint not exposed by this app\"}", PageStandIn.bridge(a, 5, "GET", "/api/v1/admin/users", null));
    }

    @Test
    public void refusesOtherMethodsAndPathsAndFailsOverBetweenHosts() throws Exception {
        ApiProxy proxy = ApiProxy.INSTANCE;
        // With no token source, calls go out without a bearer token.
        proxy.setTokenSource(null);
        try (StandInDataApi down = new StandInDataApi(StandInApplication.account); StandInDataApi api = new StandInDataApi(StandInApplication.account)) {
            Tap downTap = Tap.on(down), apiTap = Tap.on(api);
            proxy.setHosts(List.of(down.base(), api.base()));
            // All three are refused before any host is contacted, as the empty taps show: a wrong
            // method gives 405, and a doubled /api prefix or a trailing slash gives 404.
            assertEquals(405, proxy.request("PUT", "/api/v1/billing/plans", "", null).status);
            assertEquals(404, proxy.request("GET", "/api/api/v1/billing/plans", "", null).status);
            assertEquals(404, proxy.request("GET", "/v1/billing/plans/", "", null).status);
            assertTrue(downTap.seen.isEmpty() && apiTap.seen.isEmpty());
            // a 503 moves on to the next host, which is then asked first
            downTap.status = 503;
            // On the first call, down answers 503 and api serves the request. The second goes
            // straight to api, which leaves down at one call and api at two.
            assertEquals(200, proxy.request("GET", "/v1/billing/plans", "", null).status);
            assertEquals(200, proxy.request("GET", "/v1/billing/plans", "", null).status);
            assertEquals(1, downTap.seen.size());
            assertEquals(2, apiTap.seen.size());
            // a 4xx is an answer (a token the account service never gave), and a 5xx on the last host too
            proxy.setTokenSource(() -> "forged");
            assertEquals(401, proxy.request("GET", "/v1/discs/order", "id=7", null).status);
            // The tap records the method, the path with its query, the authorization and the body.
            // The forged token reaches api and its 401 comes back without another host being
            // tried.
            assertEquals("GET /v1/discs/order?id=7 Bearer forged ", apiTap.seen.get(2));
            assertEquals(1, downTap.seen.size());
            proxy.setTokenSource(null);
            apiTap.status = 500;
            // With api failing 500 and down still 503, no host answers well, and the proxy returns
            // a 503 with a fixed error body.
            HttpResponse last = proxy.request("GET", "/v1/health", "", null);
            assertEquals(503, last.status);
            assertEquals("{\"error\":\"unavailable\"}", last.body);
            // nothing answers: a 502 naming why
            java.net.ServerSocket closed = new java.net.ServerSocket(0);
            closed.close();
            proxy.setHosts(List.of("http://127.0.0.1:" + closed.getLocalPort()));
            HttpResponse none = proxy.request("POST", "/v1/ask", "", "{}");
            assertEquals(502, none.status);
            assertTrue(new JSONObject(none.body).getString("error").startsWith("cannot reach the data API: "));
        }
    }
}
