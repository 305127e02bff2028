/*
 * Runs the app's local account routes: handleRoute dispatches each route to the account service
 * over HTTP and turns the results and failures into HttpResponse values. Sign-in answers all pass
 * through adoptSignIn: email code, email poll, Apple, Google, passkey, hand-off and refresh.
 * adoptSignIn seals the refresh token into private preferences with an Android keystore AES-GCM
 * key and keeps the access token, user, entitlement and email in memory under stateLock.
 * Authorized calls get a token from accessToken(), which refreshes under refreshLock when 45
 * seconds or less remain, and they retry once after a 401. sendRequest tries the base URLs,
 * starting from the one that last answered.
 */
package app.session

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import app.cutout.MediaCallbackHandler
import app.export.HttpResponse
import com.lorronia.app.HandoffExchangeTask
import com.lorronia.app.MainActivity
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * The signed-in account of this install: holds the session in memory, keeps the
 * refresh token sealed under a keystore key and answers the account routes.
 */
class AccountSession(activity: MainActivity) {

    /**
     * Opens a URL in the browser; false when it could not be opened.
     * `null` until the activity sets it.
     */
    @JvmField var browserOpener: HandoffExchangeTask? = null

    /** Private preferences; the refresh token is encrypted before it is written. */
    private val prefs = activity.applicationContext.getSharedPreferences(
        "com.lorronia.app.session",
        Context.MODE_PRIVATE,
    )

    /** The device's name, sent with sign-ins as `device`. */
    private val deviceName: String =
        listOf(Build.MANUFACTURER, Build.MODEL)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .ifBlank { "Android phone" }

    /** Serialises refreshes of the access token. */
    private val refreshLock = Any()

    /** Guards the in-memory session state — never held across a network round trip. */
    private val stateLock = Any()

    /**
     * Held in memory only and never persisted; null when signed out or before the first sign-in or
     * refresh, which makes accessToken() refresh from the stored token.
     */
    private var accessToken: String? = null

    /** When the access token expires, from the server's `expires_in`. */
    private var accessExpiresAtMs: Long = 0L

    /**
     * Last user object from a sign-in answer or /v1/me, kept so currentSession can answer from
     * cache when the service is unreachable; replaced only when an answer carries one.
     */
    private var user: JSONObject? = null

    /**
     * Last entitlement object seen, cached for the offline answer alongside user.
     */
    private var entitlement: JSONObject? = null

    /**
     * Taken from user.email or from a top-level email field; empty after clearSession.
     */
    private var email: String = ""

    /** Index in [apiBases] of the host that last answered. */
    private var activeBaseIndex = 0

    /** The browser sign-in in progress. */
    private val browserSignIn = SignInManager(
        deviceName,
        ModelUnloader(0),
        HandoffExchangeTask(2, this, AccountSession::class.java, "redeemHandoff", "redeemHandoff(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", 2),
    )

    /**
     * Adopts a sign-in answer, which must be JSON with non-empty access_token and refresh_token;
     * otherwise it throws IOException. The sealed refresh token is written before the in-memory
     * fields change. user and entitlement are only overwritten when present, so a refresh answer
     * without them keeps the cached ones.
     */
    fun adoptSignIn(json: String) {
        val body = try {
            JSONObject(json)
        } catch (e: Exception) {
            // The parse error is replaced with a fixed message, which adoptSignInOrError passes to
            // the client as the 502 error text.
            throw IOException("the server's sign-in answer could not be read")
        }
        val access = body.optString("access_token")
        val refresh = body.optString("refresh_token")
        if (access.isEmpty() || refresh.isEmpty()) {
            throw IOException("the server's sign-in answer carried no session")
        }
        val expiresInS = body.optLong("expires_in")
        // Example: expires_in 3600 gives 3,600,000 ms; a missing, zero or negative expires_in
        // falls back to 900,000 ms (15 minutes).
        val expiresInMs = if (expiresInS > 0) expiresInS * 1000 else 15 * 60 * 1000L

        // Seal the refresh token under the keystore key; the access token stays in memory only.
        val keyCipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            // No IV is supplied, so the keystore cipher generates a fresh one for each encryption;
            // it is read back on the next line.
            init(Cipher.ENCRYPT_MODE, sessionKey())
        }
        val iv = keyCipher.iv
        val ciphertext = keyCipher.doFinal(refresh.toByteArray(Charsets.UTF_8))
        // Stored as Base64 of the IV followed by the ciphertext with its GCM tag.
        // storedRefreshToken splits off the first 12 bytes as the IV, so both sides must keep this
        // layout. apply() writes asynchronously.
        prefs.edit()
            .putString(
                "refresh_token",
                Base64.encodeToString(iv + ciphertext, Base64.NO_WRAP),
            )
            .apply()

        // The expiry is measured against this device's clock at adoption time.
        synchronized(stateLock) {
            accessToken = access
            accessExpiresAtMs = System.currentTimeMillis() + expiresInMs
            body.optJSONObject("user")?.let {
                user = it
                // The cached email changes only when the user object has a non-empty email.
                it.optString("email").takeIf(String::isNotEmpty)?.let { email = it }
            }
            body.optJSONObject("entitlement")?.let { entitlement = it }
        }
    }


    /**
     * [adoptSignIn] followed by the current session, with a failure answered as a
     * 502 instead of thrown.
     */
    private fun adoptSignInOrError(json: String): HttpResponse {
        return try {
            adoptSignIn(json)
            // currentSession then calls /v1/me with the new token, so the answer carries the
            // server's current user and entitlement rather than just the sign-in body.
            currentSession()
        } catch (e: Exception) {
            HttpResponse(
                502,
                JSONObject().put("error", e.message ?: "the sign-in answer could not be adopted").toString(),
                null,
                "application/json; charset=utf-8",
                emptyMap<String, String>(),
            )
        }
    }

    /**
     * Dispatches an account route. A lost session and unexpected failures come back
     * as responses rather than exceptions.
     */
    fun handleRoute(method: String, route: String, body: String, form: JSONObject?): HttpResponse {
        return try {
            routeRequest(method, route, body, form)
        } catch (e: SignedOutException) {
            // SignedOutException comes from refreshAccessToken when no refresh token is stored or
            // the refresh route answers 4xx.
            signedOut("sign in again")
        } catch (e: Exception) {
            // Any other failure, including the IOException sendRequest throws when no host
            // answers, becomes a 502 carrying the exception's message.
            HttpResponse(502, JSONObject().put("error", e.message ?: "the account service could not be reached").toString())
        }
    }

    /**
     * Routes that change state reject non-POST methods with a 405 by returning early from the
     * whole function. The routes "", "/", /portal, /open, /browser/status and /providers accept
     * any method. Authorized routes go through authorizedRequest, and sign-in routes use
     * plainRequest with no bearer token. Successful /name, /session/revoke and /claim answer with
     * currentSession, so the client sees the updated account.
     */
    private fun routeRequest(
        method: String,
        route: String,
        body: String,
        form: JSONObject?,
    ): HttpResponse = when (route) {
        "", "/" -> if (storedRefreshToken().isEmpty()) signedOut("") else currentSession()

        "/logout" -> {
            (methodNotAllowedUnlessPost(method))?.let { return it }
            // Revoke server-side first (best effort), then clear the device.
            try {
                // Errors here are swallowed, including a SignedOutException from a failed refresh,
                // so the device is still cleared when the service cannot be reached.
                authorizedRequest("POST", "/v1/auth/logout", "{}")
            } catch (_: Throwable) {
            }
            clearSession()
            signedOut("")
        }

        "/name" -> {
            (methodNotAllowedUnlessPost(method))?.let { return it }
            // A missing display_name sends an empty string rather than failing.
            val name = form?.optString("display_name") ?: ""
            val response = authorizedRequest("POST", "/v1/me", JSONObject().put("display_name", name).toString())
            if (response.first in 200..299) currentSession() else HttpResponse(response.first, response.second)
        }

        "/portal" -> {
            val response = authorizedRequest("GET", "/v1/stripe/portal?client=android", null)
            if (response.first !in 200..299) {
                HttpResponse(response.first, response.second)
            } else {
                // A 2xx body that is not JSON, or that lacks url, yields an empty string and so
                // the 502 below.
                val url = runCatching { JSONObject(response.second).optString("url") }.getOrDefault("")
                if (url.isEmpty()) {
                    HttpResponse(502, JSONObject().put("error", "Stripe did not return a portal link").toString())
                } else if (browserOpener?.c_3(url) == true) {
                    HttpResponse(200, JSONObject().put("ok", true).put("opened", true).toString())
                } else {
                    HttpResponse(500, JSONObject().put("error", "could not open the browser").toString())
                }
            }
        }

        "/browser/start" -> {
            (methodNotAllowedUnlessPost(method))?.let { return it }
            // startSignIn rejects an unknown method with IllegalArgumentException, which becomes
            // a 400.
            val providerName = (form?.optString("method") ?: "").trim().lowercase()
            val emailHint = (form?.optString("email") ?: "").trim()
            try {
                HttpResponse(
                    200,
                    browserSignIn.startSignIn(providerName, emailHint, MediaCallbackHandler(3, this))
                        .toString(),
                )
            } catch (e: IllegalArgumentException) {
                HttpResponse(400, JSONObject().put("error", e.message ?: "unknown sign-in method").toString())
            }
        }

        "/session/revoke" -> {
            (methodNotAllowedUnlessPost(method))?.let { return it }
            // Only presence is checked; the id is forwarded as given, without trimming.
            val sessionId = form?.optString("session_id") ?: ""
            if (sessionId.isEmpty()) {
                HttpResponse(400, JSONObject().put("error", "session_id is required").toString())
            } else {
                val response = authorizedRequest(
                    "POST",
                    "/v1/auth/sessions/revoke",
                    JSONObject().put("session_id", sessionId).toString(),
                )
                if (response.first in 200..299) currentSession() else HttpResponse(response.first, response.second)
            }
        }

        "/email/start" -> {
            (methodNotAllowedUnlessPost(method))?.let { return it }
            // This local email shadows the cached email field.
            val email = (form?.optString("email") ?: "").trim()
            if (email.isEmpty()) {
                HttpResponse(400, JSONObject().put("error", "an email address is required").toString())
            } else {
                // The service's answer passes through unchanged; nothing is adopted until
                // /email/code or /email/poll succeeds.
                val response = plainRequest(
                    "POST",
                    "/v1/auth/email/start",
                    encodeForm(mapOf("email" to email)),
                )
                HttpResponse(response.first, response.second)
            }
        }

        "/email/code" -> {
            (methodNotAllowedUnlessPost(method))?.let { return it }
            val email = (form?.optString("email") ?: "").trim()
            val code = (form?.optString("code") ?: "").trim()
            if (email.isEmpty() || code.isEmpty()) {
                HttpResponse(
                    400,
                    JSONObject()
                        .put("error", "the email address and the 8-character code are both required")
                        .toString(),
                )
            } else {
                val response = plainRequest(
                    "POST",
                    "/v1/auth/email/verify",
                    encodeForm(mapOf("email" to email, "code" to code)),
                )
                // Only a 2xx is adopted; any other status and body are relayed to the client
                // untouched.
                if (response.first in 200..299) adoptSignInOrError(response.second)
                else HttpResponse(response.first, response.second)
            }
        }

        "/email/poll" -> {
            (methodNotAllowedUnlessPost(method))?.let { return it }
            val pendingId = form?.optString("pending_id") ?: ""
            if (pendingId.isEmpty()) {
                HttpResponse(400, JSONObject().put("error", "pending_id is required").toString())
            } else {
                val response = plainRequest(
                    "POST",
                    "/v1/auth/email/poll",
                    encodeForm(mapOf("pending_id" to pendingId)),
                )
                // There are three outcomes. A non-2xx status passes through, and a 2xx body with
                // pending true reports a wait. Any other 2xx, including an unparseable body, goes
                // to adoptSignInOrError, which answers 502 if the body holds no session.
                if (response.first !in 200..299) {
                    HttpResponse(response.first, response.second)
                } else if (runCatching { JSONObject(response.second).optBoolean("pending") }.getOrDefault(false)) {
                    // The code has not been confirmed yet.
                    HttpResponse(200, JSONObject().put("pending", true).put("signed_in", false).toString())
                } else {
                    adoptSignInOrError(response.second)
                }
            }
        }

        "/apple" -> {
            (methodNotAllowedUnlessPost(method))?.let { return it }
            // Apple's credential is read from identity_token and Google's from id_token;
            // startProviderSignIn forwards it with an optional nonce.
            startProviderSignIn("/v1/auth/apple", "identity_token", form)
        }

        "/google" -> {
            (methodNotAllowedUnlessPost(method))?.let { return it }
            startProviderSignIn("/v1/auth/google", "id_token", form)
        }

        "/passkey/verify" -> {
            (methodNotAllowedUnlessPost(method))?.let { return it }
            // When a form is given it is changed in place: client and device are added to that
            // same object before it is sent.
            val payload = form ?: JSONObject()
            payload.put("client", "tffandroid").put("device", deviceName)
            val response = plainRequest("POST", "/v1/auth/webauthn/login/verify", payload.toString())
            if (response.first in 200..299) adoptSignInOrError(response.second)
            else HttpResponse(response.first, response.second)
        }

        "/passkey/options" -> {
            (methodNotAllowedUnlessPost(method))?.let { return it }
            // Only non-empty email and rp_id are forwarded, so an empty form sends just client and
            // device.
            val fields = mutableMapOf<String, String>()
            form?.optString("email")?.takeIf(String::isNotEmpty)?.let { fields["email"] = it }
            form?.optString("rp_id")?.takeIf(String::isNotEmpty)?.let { fields["rp_id"] = it }
            val response = plainRequest(
                "POST",
                "/v1/auth/webauthn/login/options",
                encodeForm(fields),
            )
            HttpResponse(response.first, response.second)
        }

        "/claim" -> {
            (methodNotAllowedUnlessPost(method))?.let { return it }
            // The token is trimmed before the emptiness check, so whitespace alone counts as
            // missing.
            val token = (form?.optString("tff_token") ?: "").trim()
            if (token.isEmpty()) {
                HttpResponse(400, JSONObject().put("error", "paste the Pro token to claim").toString())
            } else {
                val response = authorizedRequest(
                    "POST",
                    "/v1/auth/claim",
                    JSONObject().put("tff_token", token).toString(),
                )
                if (response.first in 200..299) currentSession() else HttpResponse(response.first, response.second)
            }
        }

        "/handoff" -> {
            (methodNotAllowedUnlessPost(method))?.let { return it }
            // An empty code returns the 400 straight out of routeRequest from inside also; the
            // code is not trimmed.
            val code = (form?.optString("code") ?: "").also {
                if (it.isEmpty()) {
                    return HttpResponse(400, JSONObject().put("error", "a hand-off code is required").toString())
                }
            }
            // This route sends only the code; redeemHandoff, used by the browser flow, also sends
            // a code_verifier.
            val response = plainRequest("POST", "/v1/auth/handoff", encodeForm(mapOf("code" to code)))
            if (response.first in 200..299) adoptSignInOrError(response.second)
            else HttpResponse(response.first, response.second)
        }

        // Only http(s) links to the hosts in TRUSTED_HOSTS are handed to the browser.
        "/open" -> {
            // The link is read from the raw body, not from the form.
            val target = body.trim()
            val host = runCatching { URL(target).host?.lowercase() }.getOrNull()
            val scheme = runCatching { URL(target).protocol }.getOrNull()
            // A string that URL cannot parse gives a null host and the 400, as does an ftp link.
            // An https link to a host outside TRUSTED_HOSTS gets the 403 below; hosts are compared
            // lowercased.
            if (host == null || (scheme != "https" && scheme != "http")) {
                HttpResponse(400, JSONObject().put("error", "only http(s) URLs can be opened").toString())
            } else if (host !in TRUSTED_HOSTS) {
                HttpResponse(403, JSONObject().put("error", "$host is not a host this app opens").toString())
            } else if (browserOpener?.c_3(target) == true) {
                HttpResponse(200, JSONObject().put("ok", true).toString())
            } else {
                HttpResponse(500, JSONObject().put("error", "could not open the browser").toString())
            }
        }

        "/browser/status" -> {
            // The status object comes from browserSignIn and is changed before being sent.
            val status = browserSignIn.status()
            // Signed in means a stored refresh token; /v1/me is not called here.
            status.put("signed_in", storedRefreshToken().isNotEmpty())
            HttpResponse(200, status.toString())
        }

        "/browser/cancel" -> {
            (methodNotAllowedUnlessPost(method))?.let { return it }
            // Answers ok even when no browser sign-in was in progress.
            browserSignIn.reset()
            HttpResponse(200, JSONObject().put("ok", true).toString())
        }

        "/providers" -> {
            val response = plainRequest("GET", "/v1/auth/providers", null)
            val status = response.first
            val providersBody = response.second
            if (status !in 200..299) {
                HttpResponse(status, providersBody)
            } else {
                val enriched = try {
                    JSONObject(providersBody)
                } catch (e: Exception) {
                    // A 2xx body that is not a JSON object is relayed unchanged, without the extra
                    // fields.
                    return HttpResponse(status, providersBody)
                }
                // publicBase is the host sendRequest would try first, that is, the one that last
                // answered.
                enriched.put("public_base", publicBase())
                enriched.put("client", "tffandroid")
                enriched.put("device", deviceName)
                enriched.put("passkey_origin_ok", false)
                HttpResponse(200, enriched.toString())
            }
        }

        else -> HttpResponse(
            404,
            JSONObject().put("error", "no such account endpoint").toString(),
        )
    }

    /**
     * The refused token is passed to refreshAccessToken as stale, so a token that another thread
     * has already refreshed is reused instead of spending the refresh token again. A second 401
     * goes back to the caller as it is. It may throw SignedOutException when no usable refresh
     * token exists.
     */
    @Throws(IOException::class)
    private fun authorizedRequest(method: String, route: String, body: String?): Pair<Int, String> {
        val token = accessToken()

        val attempt = sendRequest(method, route, body, token)
        if (attempt.first != 401) return attempt

        // The access token was refused: refresh it once and retry.
        val replacement = refreshAccessToken(token)
        return sendRequest(method, route, body, replacement)
    }

    /**
     * Used by the sign-in routes, which must work without a session.
     */
    @Throws(IOException::class)
    private fun plainRequest(method: String, route: String, body: String?): Pair<Int, String> =
        sendRequest(method, route, body, null)

    /**
     * Returns the status and text of the first acceptable answer. Example with bases A, B and C: A
     * answers 503, B throws a connect timeout and C answers 502. A and B are skipped, and C's 502
     * is returned because C is the last host. A 4xx other than 421 returns at once without trying
     * the other hosts. IOException is thrown only when every host failed.
     */
    @Throws(IOException::class)
    fun sendRequest(method: String, route: String, body: String?, bearerToken: String?): Pair<Int, String> {
        // Hosts are tried in turn; a 421 or a 5xx moves on to the next one unless it is the last.
        var last: Exception? = null
        val hosts = candidateHosts()
        for ((index, base) in hosts.withIndex()) {
            try {
                val connection = (URL(base + route).openConnection() as HttpURLConnection).apply {
                    requestMethod = method
                    // These timeouts apply per host, so with several hosts the worst-case wait
                    // adds up.
                    connectTimeout = 20_000
                    readTimeout = 45_000
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("User-Agent", "AppClient-Android/1.1 (+https://appsite.example)")
                    if (bearerToken != null) setRequestProperty("Authorization", "Bearer $bearerToken")
                    if (body != null) {
                        doOutput = true
                        // Every body is labelled JSON, including those built by encodeForm.
                        setRequestProperty("Content-Type", "application/json")
                    }
                }
                try {
                    if (body != null) {
                        connection.outputStream.use { out ->
                            out.write(body.toByteArray(Charsets.UTF_8))
                        }
                    }
                    val status = connection.responseCode
                    // Error bodies come from errorStream, which may be null; a missing stream
                    // gives empty text.
                    val stream = if (status >= 400) connection.errorStream else connection.inputStream
                    // The whole stream is read first and then cut to 4,194,304 characters.
                    val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText().take(4 * 1024 * 1024) } ?: ""

                    if ((status == 421 || status >= 500) && index < hosts.size - 1) {
                        last = IOException("upstream status $status")
                    } else {
                        // Only a status below 400 updates the remembered host.
                        if (status < 400) rememberHost(base)
                        return Pair(status, text)
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                // Any failure for this host records the cause and moves on, including a malformed
                // URL; on the last host it ends the loop.
                last = e
            }
        }
        throw IOException("cannot reach the account service: ${last?.message ?: "no host answered"}")
    }

    /** The access token for other parts of the app; throws when signed out. */
    fun currentAccessToken(): String = accessToken()

    /** A valid access token, refreshed when it is missing or about to expire. */
    private fun accessToken(): String {
        // The cached token is returned when more than 45 seconds remain; a token expiring in 30
        // seconds is refreshed now so it does not lapse in flight.
        synchronized(stateLock) {
            val token = accessToken
            if (token != null && accessExpiresAtMs - System.currentTimeMillis() > 45_000L) {
                return token
            }
        }
        // stateLock is released before refreshing because the refresh does network I/O; the token
        // read here is passed as stale so a concurrent refresh is reused.
        val stale = synchronized(stateLock) { accessToken }
        return refreshAccessToken(stale)
    }

    /**
     * Trades the stored refresh token for a new session, unless another caller
     * already replaced [staleToken] with a token that is still good.
     */
    private fun refreshAccessToken(staleToken: String?): String {
        // The lock order is refreshLock then stateLock; stateLock is never held while sending, so
        // readers of the state are not blocked during the refresh request.
        synchronized(refreshLock) {
            synchronized(stateLock) {
                val token = accessToken
                // The token must differ from the stale one: after a 401 the refused token may
                // still look unexpired locally, and accepting it would retry with that same token.
                if (token != null && token != staleToken && accessExpiresAtMs - System.currentTimeMillis() > 45_000L) {
                    return token
                }
            }
            val refresh = storedRefreshToken()
            if (refresh.isEmpty()) throw SignedOutException()
            val requestBody = JSONObject().put("refresh_token", refresh).toString()
            // Sent without a bearer token; the refresh token travels in the JSON body.
            val response = sendRequest("POST", "/v1/auth/refresh", requestBody, null)
            val status = response.first
            if (status in 200..299) {
                // The refresh answer must carry both tokens or adoptSignIn throws IOException; its
                // refresh token replaces the stored one.
                adoptSignIn(response.second)
                return synchronized(stateLock) { accessToken!! }
            }
            // A 4xx means the refresh token was rejected, so the session is wiped and the caller
            // sees signed out; other statuses keep the stored token for a later attempt.
            if (status in 400..499) {
                clearSession()
                throw SignedOutException()
            }
            throw IOException("the account service answered $status")
        }
    }

    /** Redeems a browser hand-off code and adopts the session it carries. */
    private fun redeemHandoff(code: String, verifier: String): String {
        // Nothing in this class calls it; its name and JVM signature are passed as strings to the
        // HandoffExchangeTask built for browserSignIn. It throws on failure and returns the raw
        // sign-in body on success.
        val response = plainRequest(
            "POST",
            "/v1/auth/handoff",
            encodeForm(mapOf("code" to code, "code_verifier" to verifier)),
        )
        if (response.first !in 200..299) throw IOException("the account service answered ${response.first}")
        adoptSignIn(response.second)
        return response.second
    }

    /**
     * Example: a Google form with id_token "abc" and nonce "n1" sends id_token, nonce, client and
     * device, while an empty nonce is left out. It uses no bearer token.
     */
    private fun startProviderSignIn(path: String, field: String, form: JSONObject?): HttpResponse {
        val token = form?.optString(field)?.trim() ?: ""
        if (token.isEmpty()) {
            return HttpResponse(
                400,
                JSONObject().put("error", "$field is required").toString(),
                null,
                "application/json; charset=utf-8",
                emptyMap<String, String>(),
            )
        }
        val fields = linkedMapOf(field to token)
        form?.optString("nonce")?.takeIf(String::isNotEmpty)?.let { fields["nonce"] = it }
        val response = sendRequest("POST", path, encodeForm(fields), null)
        return if (response.first in 200..299) adoptSignInOrError(response.second)
        else HttpResponse(response.first, response.second)
    }

    /** Decrypts the stored refresh token; empty when there is none or it cannot be read. */
    private fun storedRefreshToken(): String {
        // With nothing stored it returns empty without touching the keystore.
        val stored = prefs.getString("refresh_token", null) ?: return ""
        var token = ""
        try {
            val sealed = Base64.decode(stored, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The first 12 bytes are the IV and the tag is 128 bits, matching what adoptSignIn
            // writes.
            cipher.init(Cipher.DECRYPT_MODE, sessionKey(), GCMParameterSpec(128, sealed, 0, 12))
            token = String(cipher.doFinal(sealed, 12, sealed.size - 12), Charsets.UTF_8)
        } catch (e: Exception) {
            // An unreadable value is deleted: bad Base64, a key that no longer matches or a failed
            // tag check. The next call then sees no token, and the user is treated as signed out.
            prefs.edit().remove("refresh_token").apply()
        }
        return token
    }

    /**
     * The keystore key is kept and reused for the next sign-in; only the stored token and the
     * cached account state go.
     */
    private fun clearSession() {
        prefs.edit().remove("refresh_token").apply()
        synchronized(stateLock) {
            accessToken = null
            accessExpiresAtMs = 0L
            user = null
            entitlement = null
            email = ""
        }
    }

    /**
     * A base no longer in apiBases is ignored, for example after the list was replaced during a
     * request.
     */
    private fun rememberHost(base: String) {
        val index = apiBases.indexOf(base)
        if (index >= 0) {
            synchronized(stateLock) {
                activeBaseIndex = index
            }
        }
    }

    /** No usable refresh token: the user has to sign in again. */
    private class SignedOutException : Exception()

    /** The host that last answered first, then the rest in order. */
    private fun candidateHosts(): List<String> = synchronized(stateLock) {
        /**
         * coerceIn keeps a stale index inside a shortened apiBases. Example: bases A, B and C with
         * index 1 give B, A, C.
         */
        val start = activeBaseIndex.coerceIn(0, apiBases.size - 1)
        listOf(apiBases[start]) + apiBases.filterIndexed { index, _ -> index != start }
    }

    /**
     * Fetches /v1/me and refreshes the cached user, entitlement and email. A SignedOutException,
     * or a 401 after the retry, gives a signed-out answer, and the 401 also clears the session. A
     * network failure gives the cached offline answer; any other non-2xx passes through.
     */
    private fun currentSession(): HttpResponse {
        val response = try {
            authorizedRequest("GET", "/v1/me", null)
        } catch (e: SignedOutException) {
            return signedOut("the session expired — sign in again")
        } catch (e: Exception) {
            // Offline: answer from the cached account instead of signing out.
            synchronized(stateLock) {
                // The offline answer still reports signed_in true, with offline set; user and
                // entitlement become JSON null when nothing is cached.
                val offline = JSONObject()
                offline.put("signed_in", true)
                offline.put("offline", true)
                offline.put("error", e.message ?: "offline")
                offline.put("email", email)
                offline.put("user", user ?: JSONObject.NULL)
                offline.put("entitlement", entitlement ?: JSONObject.NULL)
                return HttpResponse(200, offline.toString(), null, "application/json; charset=utf-8", emptyMap<String, String>())
            }
        }

        val status = response.first
        val responseBody = response.second
        if (status == 401) {
            clearSession()
            return signedOut("the session is no longer valid — sign in again")
        }
        if (status !in 200..299) return HttpResponse(status, responseBody)

        val json = try {
            JSONObject(responseBody)
        } catch (e: Exception) {
            return HttpResponse(
                502,
                JSONObject().put("error", "the account service sent an answer this app could not read").toString(),
                null,
                "application/json; charset=utf-8",
                emptyMap<String, String>(),
            )
        }

        synchronized(stateLock) {
            json.optJSONObject("user")?.let {
                user = it
                it.optString("email").takeIf(String::isNotEmpty)?.let { email = it }
            }
            json.optJSONObject("entitlement")?.let { entitlement = it }
            // A top-level email is applied last, so it wins over user.email.
            json.optString("email").takeIf(String::isNotEmpty)?.let { email = it }
        }

        // These fields are added to the service's own JSON, overwriting any keys of the same name.
        json.put("signed_in", true)
        json.put("client", "tffandroid")
        json.put("device", deviceName)
        return HttpResponse(200, json.toString(), null, "application/json; charset=utf-8", emptyMap<String, String>())
    }

    /** Serialises the fields as a JSON body tagged with this client and device. */
    fun encodeForm(json: Map<String, String>): String {
        // client and device are put after the map's fields, so they replace keys of the same name.
        val json = JSONObject(json)
            .put("client", "tffandroid")
            .put("device", deviceName)
        return json.toString()
    }

    /**
     * Never empty while apiBases has at least one entry, since candidateHosts always includes the
     * start host.
     */
    private fun publicBase(): String = candidateHosts().first()

    companion object {
        /** The account service's base URLs, in failover order. */
        @JvmField var apiBases: List<String> = listOf("https://api.appsite.example")

        /** The only hosts `/open` hands to the browser. */
        val TRUSTED_HOSTS: Set<String> = setOf(
            "appsite.example",
            "www.appsite.example",
            "api.appsite.example",
            "partnersite.example",
            "www.partnersite.example",
            "accounts.google.com",
            "appleid.apple.com",
        )

        // Returns null for POST so that callers continue past ?.let { return it }; the comparison
        // is case-sensitive.
        fun methodNotAllowedUnlessPost(method: String): HttpResponse? =
            if (method != "POST") {
                HttpResponse(
                    405,
                    JSONObject().put("error", "POST only").toString(),
                    null,
                    "application/json; charset=utf-8",
                    emptyMap<String, String>(),
                )
            } else {
                null
            }

        /** The AES-GCM key in the Android keystore that seals the refresh token, created on first use. */
        fun sessionKey(): SecretKey {
            // load(null) is needed before reading the Android keystore; it is repeated on every
            // call, so each encryption and decryption looks the key up afresh.
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
            (keyStore.getEntry("com.lorronia.app.session.v1", null) as? KeyStore.SecretKeyEntry)?.let {
                return it.secretKey
            }
            // The key is limited to GCM with no padding; with such a key the keystore supplies the
            // IV on encryption, as adoptSignIn expects.
            val generator = KeyGenerator.getInstance("AES", "AndroidKeyStore")
            generator.init(
                KeyGenParameterSpec.Builder(
                    "com.lorronia.app.session.v1",
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build(),
            )
            return generator.generateKey()
        }

        // Always status 200, because signed out is a normal state for the client rather than an
        // error; an empty note is left out.
        fun signedOut(note: String): HttpResponse {
            val body = JSONObject().put("signed_in", false)
            if (note.isNotEmpty()) {
                body.put("note", note)
            }
            return HttpResponse(200, body.toString(), null, "application/json; charset=utf-8", emptyMap<String, String>())
        }
    }
}
