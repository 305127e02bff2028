// Not a stand-in itself: the small HTTP server on 127.0.0.1 (a free port) that the stand-ins of the remote services
// run on (StandInAccountApi, StandInDataApi, StandInCommons, StandInPodcasts). Every call goes through its one context.
package com.lorronia.app;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public abstract class StandInServer implements AutoCloseable {
    public final HttpServer server;
    public final HttpContext context;

    protected StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        context = server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                if (ex.getResponseCode() == -1) send(ex, 500, "application/json", JSONObject.quote(String.valueOf(e)).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(run -> {
            Thread thread = new Thread(run, getClass().getSimpleName());
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** Answers one call (the exchange is closed afterwards). */
    protected abstract void handle(HttpExchange ex) throws Exception;

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    public static void json(HttpExchange ex, int status, JSONObject body) throws IOException {
        send(ex, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static JSONObject error(String message) throws Exception {
        return new JSONObject().put("error", message);
    }

    /** The query's parameters, decoded. */
    public static Map<String, String> query(HttpExchange ex) throws Exception {
        Map<String, String> out = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return out;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
