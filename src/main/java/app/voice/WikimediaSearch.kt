package app.voice

import app.cutout.TaskRunner
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Client for Wikimedia Commons' media search, reached through the MediaWiki API.
 * Only files whose licence is CC0 or Public domain are returned.
 *
 * The kind labels are "image", "video" and "music"; "sfx" searches the audio
 * files like "music" but keeps its own kind on the results.
 *
 * Network and parse failures are thrown to the caller.
 */
class WikimediaSearch(@JvmField val cacheDir: File) {

    @JvmField val cacheEntries = java.util.concurrent.ConcurrentHashMap<String, Any>()

    /** Gives the text of the category presets (pdcats.json); set by ApiRouter. */
    @JvmField var categorySource: H2.a_2? = null

    /** The category presets without the 3D ones, read once from [categorySource]. */
    @JvmField val categories: Lazy<Any?> = lazy(TaskRunner(4, this))

    /**
     * Catalogue search, paginated: [page] is 1-based and holds [perPage] hits.
     * Results are ordered by Commons' own search index.
     */
    fun search(
        page: Int,
        perPage: Int,
        query: String,
        kind: String,
    ): List<org.json.JSONObject> {
        val label = if (kind == "sfx") "music" else kind
        val generatorKind = fileType[label]
        // Music searches exclude pronunciation and speech recordings; sound effects don't.
        val extraTerms = if (kind == "sfx") "" else extraSearchTerms[label] ?: ""
        val params = android.net.Uri.parse(apiBase).buildUpon().path("/w/api.php")
            .appendQueryParameter("action", "query").appendQueryParameter("format", "json")
            .appendQueryParameter("generator", "search").appendQueryParameter("gsrnamespace", "6")
            .appendQueryParameter("gsrlimit", perPage.toString())
            .appendQueryParameter("gsroffset", (((page - 1)) * perPage).toString())
            .appendQueryParameter(
                "gsrsearch",
                "$query filetype:$generatorKind haswbstatement:P275=Q6938433|P6216=Q19652$extraTerms"
            )
            .appendQueryParameter("prop", "videoinfo")
            .appendQueryParameter("viprop", "url|size|mime|extmetadata|derivatives")
            .appendQueryParameter("viurlwidth", "400")
            .appendQueryParameter("viextmetadatafilter", "License|LicenseShortName|Artist|ObjectName")
            .build().toString()
        val connection = openWikiConnection(params)
        connection.setRequestProperty("Accept", "application/json")
        // Redirects are not followed, so a 3xx answer also ends here as an IOException.
        if (connection.responseCode != 200) {
            throw java.io.IOException("HTTP ${connection.responseCode}").also { connection.disconnect() }
        }
        val listed = connection.inputStream.bufferedReader().use { it.readText() }
        // A reply without query.pages, e.g. an offset past the last hit, yields an empty list
        // rather than an error.
        val pages = org.json.JSONObject(listed).optJSONObject("query")?.optJSONObject("pages")
            ?: return emptyList()
        val hits = mutableListOf<Pair<Int, org.json.JSONObject>>()
        // The pages object is keyed by page id and is unordered, so its order is not the search
        // order.
        for (key in pages.keys()) {
            val page = pages.getJSONObject(key)
            val info = page.optJSONArray("videoinfo")?.optJSONObject(0) ?: continue
            val extmeta = info.optJSONObject("extmetadata") ?: org.json.JSONObject()
            val licence = readStrippedValue(extmeta, "License")
            // Matching is case-insensitive, so "PD" and "pd" both count. Every other licence skips
            // the file.
            val labelName = when (licence.lowercase()) {
                "pd" -> "Public domain"
                "cc0" -> "CC0"
                else -> continue             // only public-domain and CC0 files are offered
            }
            val mime = info.optString("mime")
            // Each kind must be one of the labels or "sfx". Any other value has no entry here, so
            // the !! lookup throws.
            if (mime !in mimeTypes[label]!!) continue

            val title = page.getString("title")
            val baseTitle = title.removePrefix("File:")
            // Some ObjectName values carry a trailing QuickStatements annotation
            // ("title QS:..." or "label QS:..."); only the part before it is the title.
            val raw = readStrippedValue(extmeta, "ObjectName")
                .replace(titleJunkPattern, "").trim()
            val objectName = raw.ifEmpty { baseTitle }
            val mediaWidth = info.optInt("width")
            val mediaHeight = info.optInt("height")
            var mediaUrl = info.optString("url").substringBefore('?')
            var outWidth = mediaWidth
            var outHeight = mediaHeight
            // The format is the upper-cased extension, or "" when the URL has no dot.
            var fmt = mediaUrl.substringAfterLast('.', "").uppercase()
            when (label) {
                "image" -> {
                    // Originals wider than the cap are swapped for Commons'
                    // standard thumbnail rendered at the cap's width.
                    val cap = 1920
                    val thumb = info.optString("thumburl")
                    if (mediaWidth > cap && thumb.contains("/thumb/")) {
                        // The pattern has one group, so "$1" is that group and "1920" is literal.
                        // For example, "/400px-" becomes "/1920px-" and "/lossy-page1-400px-"
                        // becomes "/lossy-page1-1920px-".
                        mediaUrl = thumb.replace(thumbSizePattern, "/$11920px-").substringBefore('?')
                        // Height is scaled to keep the aspect ratio, e.g. 4000x3000 becomes
                        // 1920x1440. Division truncates, and mediaWidth is above the cap, so it is
                        // never zero.
                        outHeight = mediaHeight * cap / mediaWidth
                        outWidth = cap
                        fmt = mediaUrl.substringAfterLast('.', "").uppercase()
                    }
                }
                "video" -> {
                    // Prefer one of Commons' WebM transcodes from derivatives;
                    // without one, only WebM originals are kept.
                    val sub = findTranscodeSource(
                        info.optJSONArray("derivatives"),
                        "480p.vp9.webm", "360p.vp9.webm", "480p.webm", "360p.webm")
                    if (sub != null) mediaUrl = sub
                    else if (!mediaUrl.endsWith(".webm", ignoreCase = true)) continue
                    sub?.let {
                        // The height comes from the transcode key, e.g. "480p.vp9.webm" gives 480.
                        // For a 1920x1080 original the width is 480*1920/1080 = 853. The zero
                        // checks guard the division.
                        val res = Regex("(\\d+)p\\.").findAll(it).lastOrNull()?.groupValues?.get(1)?.toIntOrNull()
                        if (res != null && mediaWidth > 0 && mediaHeight > 0) {
                            outHeight = res
                            outWidth = res * mediaWidth / mediaHeight
                        }
                        fmt = "WEBM"
                    }
                }
                "music" -> {
                    // Prefer Commons' MP3 transcode (transcodekey "mp3") when it exists.
                    val sub = findTranscodeSource(info.optJSONArray("derivatives"), "mp3")
                    if (sub != null) mediaUrl = sub
                    // The format is re-derived after a possible swap, so an MP3 transcode reports
                    // "MP3".
                    fmt = mediaUrl.substringAfterLast('.', "").uppercase()
                }
            }
            val out = org.json.JSONObject()
                .put("id", "wm:$title")
                .put("source", "Wikimedia Commons")
                .put("title", objectName)
                .put("kind", if (kind == "sfx") "sfx" else label)
                .put("url", mediaUrl)
                .put("thumb", if (label == "music") "" else info.optString("thumburl"))
                .put("licence", labelName)
                .put("creator", readStrippedValue(extmeta, "Artist"))
                .put("page", info.optString("descriptionurl"))
                .put("width", outWidth)
                .put("height", outHeight)
                .put("duration", info.optDouble("duration", 0.0))
                .put("format", fmt)
            // Rank by Commons' own result order (the page's "index" field), not by
            // whichever entry is seen first in the unordered pages map.
            hits.add(page.optInt("index") to out)
        }
        // sortedBy is stable. Pages without an index count as 0 and come first.
        return hits.sortedBy { it.first }.map { it.second }
    }

    /** The extmetadata entry's "value" with HTML tags removed, or "" when absent. */
    private fun readStrippedValue(metadata: org.json.JSONObject, key: String): String {
        val value = metadata.optJSONObject(key)?.opt("value")?.toString() ?: ""
        // Only tags are removed. Entities such as "&amp;" are left as they are.
        return value.replace(Regex("<[^>]*>"), "").trim()
    }

    companion object {
        /** Commons' API and its file server; assignable, so that a test reaches its own server instead. */
        @JvmField var apiBase = "https://commons.wikimedia.org"
        @JvmField var uploadBase = "https://upload.wikimedia.org"

        // The search's filetype: term per kind.
        private val fileType = mapOf(
            "image" to "bitmap",
            "video" to "video",
            "music" to "audio",
        )
        private val mimeTypes = mapOf(
            "image" to setOf("image/jpeg", "image/png", "image/webp", "image/tiff", "image/gif"),
            "video" to setOf("video/webm", "video/ogg", "application/ogg", "video/mp4", "video/mpeg"),
            "music" to setOf(
                "audio/ogg", "application/ogg", "audio/mpeg", "audio/wav",
                "audio/x-wav", "audio/flac", "audio/x-flac", "audio/webm"
            ),
        )
        private val extraSearchTerms = mapOf(
            "music" to " -pronunciation -spoken -speech -intitle:pronunciation",
        )
        /**
         * Cuts the tail, e.g. "Sunset title QS:..." becomes "Sunset". An all-annotation value
         * leaves "", and then the file title is used.
         */
        private val titleJunkPattern = Regex("\\s*\\b(title|label)?\\s*QS:.*$")
        // The width segment of a Commons thumbnail path, e.g. "/400px-" or "/lossy-page1-400px-".
        private val thumbSizePattern = Regex("/((?:lossy|lossless)-page1-)?\\d+px-")

        /**
         * Keys are tried in the order given, so an earlier key wins wherever it sits in the array.
         */
        private fun findTranscodeSource(derivatives: org.json.JSONArray?, vararg transcodeKeys: String): String? {
            if (derivatives == null) return null
            for (key in transcodeKeys) {
                for (i in 0 until derivatives.length()) {
                    val deriv = derivatives.optJSONObject(i) ?: continue
                    if (deriv.optString("transcodekey") == key) {
                        return deriv.optString("src").substringBefore('?')
                    }
                }
            }
            return null
        }

        @JvmStatic fun openWikiConnection(url: String): HttpURLConnection {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.setRequestProperty(
                "User-Agent",
                "MediaFinder-Android/1.3 (+https://mediafinder.example; public-domain media search)"
            )
            // The connect limit is 20 s and the read limit is 60 s. A timeout is thrown to the
            // caller.
            connection.connectTimeout = 20000
            connection.readTimeout = 60000
            connection.instanceFollowRedirects = false
            return connection
        }
    }
}
