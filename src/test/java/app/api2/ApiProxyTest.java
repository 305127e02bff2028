package app.api2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.export.HttpResponse;
import app.session.AccountSession;
import app.session.FakeAccountApi;

import com.lorronia.app.MainActivity;
import com.lorronia.app.PageStandIn;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 21: the data API forwarder, against a local stand-in of the data API (which answers unpaid). */
@RunWith(RobolectricTestRunner.class)
public class ApiProxyTest {
    @Test
    public void forwardsAllowedCallsWithTheAccountsToken() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        try (FakeAccountApi api = new FakeAccountApi()) {
            AccountSession.apiBases = List.of(api.base());
            ApiProxy.INSTANCE.setHosts(List.of(api.base()));
            // signed out: no token goes with the call
            assertEquals("200 {\"plans\":[{\"id\":\"pro\",\"price\":900}],\"paid\":false}", PageStandIn.bridge(a, 1, "GET", "/api/v1/billing/plans?currency=eur", null));
            assertTrue(api.seen.contains("GET /v1/billing/plans?currency=eur null "));
            assertEquals("401 {\"error\":\"sign in to ask\"}", PageStandIn.bridge(a, 2, "POST", "/v1/ask", "{\"q\":\"why\"}"));
            assertTrue(PageStandIn.bridge(a, 3, "POST", "/account/email/code", "{\"email\":\"ann@example.org\",\"code\":\"GOODCODE\"}").startsWith("200 "));
            assertEquals("200 {\"answer\":\"asked: why\"}", PageStandIn.bridge(a, 4, "POST", "/api/v1/ask", "{\"q\":\"why\"}"));
            assertTrue(api.seen.contains("POST /v1/ask Bearer a1 {\"q\":\"why\"}"));
            assertEquals("404 {\"error\":\"endpoint not exposed by this app\"}", PageStandIn.bridge(a, 5, "GET", "/api/v1/admin/users", null));
        }
    }

    @Test
    public void refusesOtherMethodsAndPathsAndFailsOverBetweenHosts() throws Exception {
        ApiProxy proxy = ApiProxy.INSTANCE;
        proxy.setTokenSource(null);
        try (FakeAccountApi down = new FakeAccountApi(); FakeAccountApi api = new FakeAccountApi()) {
            proxy.setHosts(List.of(down.base(), api.base()));
            assertEquals(405, proxy.request("PUT", "/api/v1/billing/plans", "", null).status);
            assertEquals(404, proxy.request("GET", "/api/api/v1/billing/plans", "", null).status);
            assertEquals(404, proxy.request("GET", "/v1/billing/plans/", "", null).status);
            assertTrue(down.seen.isEmpty() && api.seen.isEmpty());
            // a 503 moves on to the next host, which is then asked first
            down.status = 503;
            assertEquals(200, proxy.request("GET", "/v1/billing/plans", "", null).status);
            assertEquals(200, proxy.request("GET", "/v1/billing/plans", "", null).status);
            assertEquals(1, down.seen.size());
            assertEquals(2, api.seen.size());
            // a 4xx is an answer, and a 5xx on the last host too
            assertEquals(404, proxy.request("GET", "/v1/discs/order", "id=7", null).status);
            assertEquals(1, down.seen.size());
            api.status = 500;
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
