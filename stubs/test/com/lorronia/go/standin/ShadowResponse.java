// Stand-in for the Go side of servermobile.Response (libgojni.so is not here): the four fields the Go structure
// holds, kept in this shadow so the Go server and exporter stand-ins can answer with it.
package com.lorronia.go.standin;

import com.lorronia.go.servermobile.Response;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(value = Response.class, isInAndroidSdk = false)
public class ShadowResponse {
    boolean handled;
    long status;
    String headers = "{}";
    byte[] body = new byte[0];

    @Implementation protected boolean getHandled() { return handled; }
    @Implementation protected void setHandled(boolean v) { handled = v; }
    @Implementation protected long getStatus() { return status; }
    @Implementation protected void setStatus(long v) { status = v; }
    @Implementation protected String getHeadersJSON() { return headers; }
    @Implementation protected void setHeadersJSON(String v) { headers = v; }
    @Implementation protected byte[] getBody() { return body.clone(); }
    @Implementation protected void setBody(byte[] v) { body = v; }

    /** A handled answer: the body with its Content-Type and Content-Length, plus the extra headers. */
    static Response of(int status, String type, byte[] body, JSONObject extra) {
        Response r = new Response();
        ShadowResponse s = Shadow.extract(r);
        s.handled = true;
        s.status = status;
        s.body = body;
        try {
            s.headers = (extra != null ? extra : new JSONObject()).put("Content-Type", type)
                    .put("Content-Length", String.valueOf(body.length)).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return r;
    }

    static Response json(int status, JSONObject body) {
        return of(status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    static Response error(int status, String message) {
        return json(status, new JSONObject(java.util.Map.of("error", message)));
    }

    /** Not a route of this engine: the app answers it. */
    static Response unhandled() {
        return new Response();
    }
}
