package app.session;

import com.lorronia.app.StandInServer;
import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Test-only, put on a stand-in's context: it keeps each call as "METHOD URI AUTHORIZATION BODY" and, with a status
 *  set, answers that status itself (a service that is down). */
public final class Tap extends Filter {
    public final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    public volatile int status;

    public static Tap on(StandInServer server) {
        Tap tap = new Tap();
        server.context.getFilters().add(tap);
        return tap;
    }

    /** The calls' "METHOD PATH" alone. */
    public List<String> calls() {
        List<String> out = new ArrayList<>();
        for (String call : seen) out.add(call.split("[ ?]", 3)[0] + " " + call.split("[ ?]", 3)[1]);
        return out;
    }

    @Override
    public void doFilter(HttpExchange ex, Chain chain) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Authorization") + " " + new String(body, StandardCharsets.UTF_8));
        if (status > 0) {
            byte[] out = "{\"error\":\"unavailable\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
            ex.close();
            return;
        }
        ex.setStreams(new ByteArrayInputStream(body), null);
        chain.doFilter(ex);
    }

    @Override
    public String description() {
        return "records the calls, or answers a set status";
    }
}
