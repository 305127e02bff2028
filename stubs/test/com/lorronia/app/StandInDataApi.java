// Stand-in for the data API (ApiProxy.hosts; the real one is https://api.vendor.example): every /v1/... call is answered
// with what it was sent (method, path, query, body) and whether a valid token of the account service came with it (then
// the account's user); the plan is the account's, unpaid. A token that is not valid is refused with 401.
package com.lorronia.app;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class StandInDataApi extends StandInServer {
    final StandInAccountApi account;

    public StandInDataApi(StandInAccountApi account) throws IOException {
        this.account = account;
    }

    @Override
    protected void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath(), body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String token = ex.getRequestHeaders().getFirst("Authorization");
        StandInAccountApi.Session session = account.session(token);
        if (!path.startsWith("/v1/")) {
            json(ex, 404, error("no such route"));
        } else if (token != null && session == null) {
            json(ex, 401, error("that token is not valid"));
        } else if (path.equals("/v1/me") && session == null) {
            json(ex, 401, error("sign in first"));
        } else {
            JSONObject out = new JSONObject().put("ok", true).put("method", ex.getRequestMethod()).put("path", path)
                    .put("query", new JSONObject(query(ex))).put("signed_in", session != null).put("entitlement", account.entitlement());
            if (!body.isEmpty()) out.put("body", body.trim().startsWith("{") ? new JSONObject(body) : body);
            if (session != null) out.put("user", account.me(session).getJSONObject("user"));
            json(ex, 200, out);
        }
    }
}
