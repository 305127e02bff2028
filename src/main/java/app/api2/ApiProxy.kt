package app.api2

import app.export.HttpResponse

import org.json.JSONObject

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Forwards the app's `/api/<endpoint>` calls to the data API and returns the
 * upstream JSON as is. Only GET and POST on the allowlisted paths are passed on.
 *
 * Host failover: the remembered host is tried first, then the others in list
 * order. A failure, a 421 or a 5xx on the current host moves to the next one;
 * other answers are returned. [hostIndex] remembers the host that last
 * answered below 400.
 */
object ApiProxy {

    /** The API hosts, in failover order. */
    var hosts: List<String> = listOf(
        "https://api.vendor.example",
    )

    /** Index in [hosts] to try first; set to the host that last answered below 400. */
    @Volatile private var hostIndex = 0

    /** Supplies the bearer token, or `null` when there is none. */
    var tokenSource: (() -> String?)? = null

    private val allowedPaths = setOf(
        "/v1/health",
        "/v1/me",
        "/v1/stripe/checkout",
        "/v1/stripe/session",
        "/v1/teaser",
        "/v1/billing/plans",
        "/v1/billing/live/mode",
        "/v1/billing/live/checkout",
        "/v1/billing/live/mock/complete",
        "/v1/billing/live/test-plan",
        "/v1/billing/live/test-plan/cancel",
        "/v1/billing/live/self-plan",
        "/v1/billing/live/self-plan/cancel",
        "/v1/discs/catalog",
        "/v1/discs/quote",
        "/v1/discs/checkout",
        "/v1/discs/mock/complete",
        "/v1/discs/orders",
        "/v1/discs/order",
        "/v1/kalshi/ticks",
        "/v1/polymarket/ticks",
        "/v1/backtest",
        "/v1/ask",
        "/v1/kalshi/summary",
        "/v1/kalshi/categories",
        "/v1/kalshi/series",
        "/v1/kalshi/markets",
        "/v1/kalshi/timeseries",
        "/v1/kalshi/histogram",
        "/v1/polymarket/summary",
        "/v1/polymarket/categories",
        "/v1/polymarket/series",
        "/v1/polymarket/markets",
        "/v1/polymarket/timeseries",
        "/v1/polymarket/histogram",
    )

    /** The page paths the router sends here: each allowlisted path, bare and under "/api". */
    @JvmField
    val ROUTES: Set<String> = allowedPaths + allowedPaths.map { "/api$it" }

    /** The router's entry: a JSON body goes on as its text. */
    fun forward(method: String, path: String, query: String, body: JSONObject?): HttpResponse =
        request(method, path, query, body?.toString())

    fun request(method: String, rawPath: String, query: String, body: String?): HttpResponse {
        // Other methods are refused before any host is contacted.
        if (method != "GET" && method != "POST") {
            return HttpResponse(
                405,
                """{"error":"method not allowed"}""",
                null,
                "application/json; charset=utf-8",
                emptyMap<String, String>(),
            )
        }
        val path = rawPath.removePrefix("/api")
        // Matching is exact, so "/v1/me/" is rejected with 404. So is "/api/api/v1/me", since only
        // one "/api" is removed.
        if (!path.startsWith("/v1/") || path !in allowedPaths) {
            return HttpResponse(
                404,
                """{"error":"endpoint not exposed by this app"}""",
                null,
                "application/json; charset=utf-8",
                emptyMap<String, String>(),
            )
        }
        // Example: path "/v1/me" and query "a=1" give "/v1/me?a=1".
        val target = path + if (query.isEmpty()) "" else "?$query"
        val token = tokenSource?.invoke()

        // Try the remembered host first, then the others in list order; move on
        // after a failure, a 421 or a 5xx (any other status is returned).
        val start = hostIndex.coerceIn(0, hosts.size - 1)
        // With three hosts and a remembered index of 1, the order is [1, 0, 2]. Each host is tried
        // at most once per call.
        val order = listOf(start) + hosts.indices.filter { it != start }
        var lastError: Exception? = null
        for ((pos, idx) in order.withIndex()) {
            val conn = try {
                (URL("${hosts[idx]}$target").openConnection() as HttpURLConnection).apply {
                    requestMethod = method
                    connectTimeout = 20_000
                    // Backtests and questions get longer read timeouts.
                    readTimeout = when {
                        path.startsWith("/v1/backtest") -> 300_000
                        path.startsWith("/v1/ask") -> 120_000
                        else -> 90_000
                    }
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty(
                        "User-Agent",
                        "ExampleApp-Android/1.1 (+https://vendor.example)",
                    )
                    // Without a non-empty token, no Authorization header is sent.
                    if (!token.isNullOrEmpty()) {
                        setRequestProperty("Authorization", "Bearer $token")
                    }
                    if (body != null) {
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                    }
                }
            } catch (e: Exception) {
                // A connection that cannot even be built counts as a host failure, and the next
                // host is tried.
                lastError = e
                continue
            }
            try {
                if (body != null) {
                    val bytes = body.toByteArray(Charsets.UTF_8)
                    conn.outputStream.use { it.write(bytes) }
                }
                val code = conn.responseCode
                // From 400 up, the body comes from errorStream, which can be null. The text is
                // then empty.
                val stream = if (code >= 400) conn.errorStream else conn.inputStream
                val text = stream?.bufferedReader()?.use {
                    // Anything past 24 × 1024 × 1024 = 25,165,824 characters is dropped.
                    it.readText().take(24 * 1024 * 1024)
                }.orEmpty()
                // A 421 or a 5xx goes to the next host unless this was the last one.
                if ((code == 421 || code >= 500) && pos < order.lastIndex) {
                    // Keeps the status as the error message, so the final 502 can name it if a
                    // later host then fails with an exception.
                    lastError = IOException("upstream status $code")
                    continue
                }
                if (code < 400) {
                    // Only answers below 400 move the remembered host. A 4xx returned by a later
                    // host leaves it where it was.
                    hostIndex = hosts.indexOf(hosts[idx]).coerceAtLeast(0)
                }
                return HttpResponse(
                    code,
                    text,
                    null,
                    "application/json; charset=utf-8",
                    emptyMap<String, String>(),
                )
            } catch (e: Exception) {
                // An exception while writing or reading also moves on. When it happens on the last
                // host, the loop ends and the 502 below is returned.
                lastError = e
            } finally {
                // Runs on return and continue alike, so each host's connection is released before
                // the next one is opened.
                conn.disconnect()
            }
        }
        return HttpResponse(
            502,
            JSONObject()
                .put("error", "cannot reach the data API: ${lastError?.message ?: "no host answered"}")
                .toString(),
            null,
            "application/json; charset=utf-8",
            emptyMap<String, String>(),
        )
    }
}
