/*
 * Rewrites download URLs into direct server URLs before opening them, and forwards every other
 * call to the wrapped source. open splits the URL into an identifier and a file path, looks up a
 * base in the shared ServerCache, and fetches one from the metadata endpoint on a miss. It then
 * opens the rewritten spec, or the untouched one when any step fails; only successful lookups are
 * cached, so a failed identifier is fetched again on the next open.
 */
package R

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import app.player.ServerCache
import app.transform.UrlTransform
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Resolves https://archive.org/download/IDENT/FILE URLs to direct server URLs (d1/dir from
 * /metadata/) before opening.
 *
 * Only touches archive.org/download/ URLs; passes everything else through untouched. Opens the
 * original spec on any resolution failure.
 */
class ArchiveRedirectDataSource(
    private val upstream: DataSource,
    private val urlTransform: UrlTransform,
) : DataSource {

    /**
     * Set before upstream.open and cleared by close, so close forwards only after an open call,
     * including one that threw.
     */
    private var opened = false

    override fun open(spec: DataSpec): Long {
        val url = spec.uri.toString()
        val effectiveSpec = if (url.startsWith("https://archive.org/download/")) {
            val path = url.removePrefix("https://archive.org/download/")
            val slash = path.indexOf('/')
            // A slash at index 0 means an empty identifier, so the spec stays unchanged; for
            // .../download/abc/dir/x.mp3 the identifier is abc and the file path is dir/x.mp3.
            if (slash > 0) {
                val identifier = path.substring(0, slash)
                val filePath = path.substring(slash + 1)
                // Resolved bases are cached by bare identifier.
                var base = ServerCache.servers[identifier]
                if (base == null) {
                    base = resolveBase(identifier)
                    if (base != null) {
                        // putIfAbsent returns the value another thread stored first, and adopting
                        // it keeps all callers on one base per identifier.
                        ServerCache.servers.putIfAbsent(identifier, base)?.let { base = it }
                    }
                }
                if (base != null && !base.isNullOrEmpty()) {
                    val resolved = base + '/' + filePath
                    spec.withUri(Uri.parse(resolved))
                } else spec
            } else spec
        } else spec
        opened = true
        return upstream.open(effectiveSpec)
    }

    private fun resolveBase(identifier: String): String? {
        return try {
            val conn = URL("https://archive.org/metadata/$identifier").openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 10_000
                conn.readTimeout = 10_000
                conn.setRequestProperty("Accept", "application/json")
                val body = try {
                    // A non-2xx reply gives a null body and so a null base; the connection is
                    // disconnected before the body is parsed.
                    if (conn.responseCode !in 200..299) null
                    else conn.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    conn.disconnect()
                }
                val json = body?.let { JSONObject(it) }
                // d1 falls back to server when missing or empty; both parts are required, and no
                // slash is inserted between them.
                val d1 = json?.optString("d1")?.takeIf { it.isNotEmpty() }
                    ?: json?.optString("server")?.takeIf { it.isNotEmpty() }
                val dir = json?.optString("dir")?.takeIf { it.isNotEmpty() }
                if (d1 == null || dir == null) null else ("https://$d1$dir")
            } catch (innerError: Exception) {
                null
            }
        } catch (e: Exception) {
            // Network and JSON errors end as null, which makes open use the original spec.
            null
        }
    }

    override fun close() {
        if (opened) {
            opened = false
            upstream.close()
        }
    }

    override fun addTransferListener(transferListener: TransferListener) = upstream.addTransferListener(transferListener)

    override fun getUri(): Uri? = upstream.uri

    override fun getResponseHeaders(): Map<String, List<String>> = upstream.responseHeaders

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        upstream.read(buffer, offset, length)
}
