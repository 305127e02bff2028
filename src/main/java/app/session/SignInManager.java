/*
 * Runs a browser sign-in that returns through a one-shot HTTP listener on the loopback address.
 * startSignIn rejects unknown methods, resets any earlier attempt, opens a socket on a free port,
 * creates a random state and a PKCE verifier and challenge, records them in a SignInJob and starts
 * a background SignInTask that accepts connections. For each connection that task calls
 * handleRequest, which checks the path and state, exchanges the returned code and records the
 * outcome through complete. status reads that outcome. The current job, method, result, error and
 * finish time are shared between threads and are only changed while holding lock.
 */
package app.session;

import app.collections.CollectionUtils;
import app.collections.SetFactory;
import app.collections.ArrayAsList;
import app.compat.Registrar;

import app.regex.StringUtils;
import app.regex.StringUtils2;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.Charsets;

import android.util.Base64;
import android.util.Log;

import app.cutout.MediaCallbackHandler;

import com.lorronia.app.HandoffExchangeTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class SignInManager {
   /**
    * One shared generator supplies both the state and the verifier bytes.
    */
   public static final SecureRandom random = new SecureRandom();
   /**
    * The empty entry lets a caller start without a method; in that case no method parameter is
    * added to the URL.
    */
   public static final Set allowedMethods = SetFactory.setOf(new String[]{"", "google", "apple", "passkey", "email"});
   public final String deviceId;
   /**
    * Its call() result is put in front of the auth path, so it must be built with a kind whose
    * call returns the API base.
    */
   public final ModelUnloader baseUrl;
   public final HandoffExchangeTask exchanger;
   /**
    * Guards listener, method, result, error and finishedAtMillis.
    */
   public final Object lock;
   /**
    * The job now waiting for a callback; complete ignores reports from any other job.
    */
   public SignInJob listener;
   public String method;
   public String result;
   public String error;
   /**
    * Zero means no attempt has finished, and status then reports an empty string.
    */
   public long finishedAtMillis;

   public SignInManager(String deviceId, ModelUnloader baseUrl, HandoffExchangeTask exchanger) {
      this.deviceId = deviceId;
      this.baseUrl = baseUrl;
      this.exchanger = exchanger;
      this.lock = new Object();
      this.method = "";
      this.result = "";
      this.error = "";
   }

   /**
    * Closes the running job and clears the outcome; method and finishedAtMillis keep their last
    * values.
    */
   public final void reset() {
      synchronized(this.lock) {
         SignInJob job = this.listener;
         if(job != null)
            job.close();

          this.listener = null;
          this.result = "";
          this.error = "";
          return;
      }
   }

   public final void complete(SignInJob job, String result, String error) {
      synchronized(this.lock) {
         // Identity check: if job A is replaced by job B through startSignIn, a late report from
         // A's thread cannot overwrite B's state.
         if(this.listener == job) {
            this.result = result;
            this.error = error;
            this.finishedAtMillis = System.currentTimeMillis();
         }

      }
   }

   /**
    * Returns true when the request settled the sign-in (success, provider error or failed
    * exchange) and false when the listener should keep waiting (read failure, wrong method, wrong
    * path or state mismatch).
    */
   public final boolean handleRequest(SignInJob job, Socket socket) throws IOException {
      // Reads time out after 3 seconds; the resulting SocketTimeoutException is an IOException, so
      // a silent client makes this method return false.
      socket.setSoTimeout(3000);

      String requestLine;
      try {
         byte[] buffer = new byte[8192];
         InputStream input = socket.getInputStream();

         // Read until the request line is complete or the buffer is full.
         int length = 0;
         // The whole buffer is decoded again after each read. Reading stops at the first CRLF, at
         // end of stream or when 8192 bytes are filled. ISO-8859-1 maps each byte to one char, so
         // string indices match byte offsets.
         while(length < 8192) {
            int read = input.read(buffer, length, 8192 - length);
            if(read < 0)
               break;
            length += read;
            if(StringUtils.contains(new String(buffer, 0, length, Charsets.ISO_8859_1), "\r\n")) {
               break;
            }
         }

         requestLine = new String(buffer, 0, length, Charsets.ISO_8859_1);
         int lineEnd = StringUtils.indexOf(requestLine, "\r\n", 0, false, 6);
         // Without a CRLF, everything received is used as the request line.
         if(lineEnd != -1) {
            requestLine = requestLine.substring(0, lineEnd);
         }
      } catch (IOException iOException) {
         return false;
      }

      List parts = StringUtils.split(requestLine, new char[]{}, 0, 6);
      OutputStream outputStream = socket.getOutputStream();

      // The first token must be the method and the second the target, as in "GET
      // /account/callback?state=s&auth_code=c".
      if(parts.size() < 2 || !"GET".equals(parts.get(0))) {
         writeResponse(outputStream, 405, "text/plain", "GET only");
         return false;
      }

      String failure;
      // Only the part before '?' is compared, so the query string does not affect routing.
      if (!StringUtils.substringBefore((String) parts.get(1), '?').equals("/account/callback")) {
         writeResponse(outputStream, 404, "text/plain", "not found");
         return false;
      }

      HashMap params = new HashMap();
      // Empty items are skipped, an item with no '=' gets an empty value, and a repeated key keeps
      // its last value. URLDecoder turns '+' into a space.
      for (String currentItem : (List<String>) StringUtils.split(StringUtils.substringAfter((String) parts.get(1), '?', ""), new char[]{}, 0, 6)) {
         if (currentItem.length() == 0) {
            continue;
         }

         String key = StringUtils.substringBefore(currentItem, '=');
         String value = StringUtils.substringAfter(currentItem, '=', "");
         params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
      }
      String state = (String) params.get("state");
      if (state == null) {
         state = "";
      }
      // A missing or different state is rejected without calling complete, so the listener keeps
      // waiting for the real callback until the deadline.
      if (!state.equals(job.state)) {
         writeResponse(outputStream, 400, "text/html",
                 htmlPage(400, "Sign-in didn\u2019t finish",
                         "This sign-in was not started by this app, or it has expired \u2014 start again."));
         return false;
      }

      String errorCode = (String) params.get("error");
      // An empty error value counts as no error.
      if (errorCode != null && errorCode.length() > 0) {
         String description = (String) params.get("error_description");
         if (description == null) {
            description = "The sign-in was cancelled.";
         } else if (StringUtils.isBlank(description)) {
            description = "The sign-in was cancelled.";
         }

         complete(job, "error", description);
         writeResponse(outputStream, 400, "text/html",
                 htmlPage(400, "Sign-in cancelled", description.concat(" You can close this tab and try again in the app.")));
         return true;
      }

      String code = (String) params.get("auth_code");
      if (code == null) {
         code = "";
      }

      // The exchange's return value is the failure text: null is read as success and any string as
      // the reason shown to the user.
      if (code.length() == 0) {
         failure = "the browser came back without a sign-in code";
      } else {
         try {
            // The verifier goes with the code so the server can check it against the challenge
            // sent in startSignIn.
            failure = (String) this.exchanger.d(code, job.verifier);
         } catch (Exception e) {
            // An exception without a message falls back to a generic reason, so failure is never
            // null on this path.
            failure = e.getMessage();
            if (failure == null) {
               failure = "the sign-in could not be completed";
            }
         }
      }

      if (failure != null) {
         complete(job, "error", failure);
         writeResponse(outputStream, 400, "text/html", htmlPage(400, "Sign-in didn\u2019t finish", failure));
      } else {
         complete(job, "signed_in", "");
         writeResponse(outputStream, 200, "text/html",
                 htmlPage(200, "You\u2019re signed in", "You can close this tab and go back to Acme Notebook."));
      }

      return true;
   }

   public final JSONObject startSignIn(String signInMethod, String email, MediaCallbackHandler callbackHandler) throws IOException, NoSuchAlgorithmException, JSONException {
      if (!allowedMethods.contains(signInMethod)) {
         throw new IllegalArgumentException(Registrar.wrap("unknown sign-in method \"", signInMethod, "\""));
      }
      // Any earlier attempt is closed before a new socket is opened.
      reset();
      // Port 0 lets the system pick a free port; the backlog is 8 connections.
      ServerSocket serverSocket = new ServerSocket(0, 8, InetAddress.getByName(""));
      byte[] stateBytes = new byte[24];
      random.nextBytes(stateBytes);
      // Flags 11 combine URL_SAFE, NO_WRAP and NO_PADDING, so the 24 random bytes become exactly
      // 32 URL-safe characters.
      String state = Base64.encodeToString(stateBytes, 11);
      byte[] verifierBytes = new byte[32];
      random.nextBytes(verifierBytes);
      // 32 bytes encode to 43 characters without padding; the 32-byte SHA-256 digest below also
      // gives 43.
      String verifier = Base64.encodeToString(verifierBytes, 11);
      // PKCE challenge: SHA-256 of the verifier.
      MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
      byte[] bytes = verifier.getBytes(Charsets.UTF_8);
      byte[] digest = messageDigest.digest(bytes);
      String challenge = Base64.encodeToString(digest, 11);
      String callbackUrl = "http://127.0.0.1:" + serverSocket.getLocalPort() + "/account/callback";
      // 900000 ms is 15 minutes, matching the expires_in of 900 seconds reported below.
      long expiresAt = System.currentTimeMillis() + 900000;
      SignInJob signInJob = new SignInJob(serverSocket, state, verifier, signInMethod, expiresAt);
      // The new job is published under the lock so status and complete never see it half set.
      synchronized (this.lock) {
         this.listener = signInJob;
         this.method = signInMethod;
         this.result = "";
         this.error = "";
      }
      Log.i("", "sign-in listener on 127.0.0.1:" + serverSocket.getLocalPort() + " (method='" + signInMethod + "')");
      // Arguments are start, daemon flag, class loader, name and priority; -1 keeps the default
      // priority. The thread runs the SignInTask accept loop for this job.
      ThreadsKt.thread(true, false, null, "acme-signin-loopback", -1, (Function0) new SignInTask(this, signInJob, 0));
      // Copied into an ArrayList so optional parameters can be added.
      ArrayList mutableList = new ArrayList<>(new ArrayAsList(new String[]{formParam("return", callbackUrl), formParam("state", state),
              formParam("code_challenge", challenge), formParam("code_challenge_method", ""), formParam("client", "YOUR_CLIENT_ID"),
              formParam("device", this.deviceId)}, true));
      if (signInMethod.length() > 0) {
         mutableList.add(formParam("method", signInMethod));
      }
      if (email.length() > 0) {
         mutableList.add(formParam("email", email));
      }
      Object apiBase = this.baseUrl.call();
      String query = CollectionUtils.joinToString(mutableList, "&", null, null, null, 62);
      String url = apiBase + "/v1/auth/desktop?" + query;
      JSONObject put = new JSONObject().put("", true).put("method", signInMethod).put("url", url).put("expires_in", 900);
      // A false result is reported as opened=false with an error, but the listener keeps running
      // until its deadline or the next reset.
      Object opened = callbackHandler.c_3(url);
      if (((Boolean) opened).booleanValue()) {
         put.put("opened", true);
      } else {
         put.put("opened", false).put("error", "could not open the browser");
      }
      return put;
   }

   public final JSONObject status() throws JSONException {
      JSONObject put;
      synchronized(this.lock) {
         SignInJob job = this.listener;
         // Pending only while a job exists, is not cancelled, is before its deadline and has no
         // result. After a success, result is "signed_in" and pending is false; after an
         // unanswered expiry, pending is false and result stays empty.
         boolean live = job != null && !job.cancelled && System.currentTimeMillis() < job.deadline;
         put = new JSONObject()
                 .put("pending", live && this.result.length() == 0)
                 .put("method", this.method)
                 .put("result", this.result)
                 .put("error", this.error)
                 .put("finished", this.finishedAtMillis == 0L ? "" : Instant.ofEpochMilli(this.finishedAtMillis).toString());
      }
      return put;
   }

   /**
    * Form encoding: "a b" becomes "a+b" and '&' becomes "%26", so values cannot break the query
    * string.
    */
   public static final String formParam(String name, String value) throws UnsupportedEncodingException {
      return Registrar.concat(name, "=", URLEncoder.encode(value, "UTF-8"));
   }

   public static void writeResponse(OutputStream stream, int status, String contentType, String body) {
      // Content-Length counts UTF-8 bytes, not chars: a body of "é" is 1 char but 2 bytes.
      byte[] bytes = body.getBytes(Charsets.UTF_8);

      String statusText;
      switch(status) {
         case 200:
            statusText = "";
            break;
         case 400:
            statusText = "Bad Request";
            break;
         case 404:
            statusText = "Not Found";
            break;
         default:
            // Only 405 reaches this branch among the statuses handleRequest sends.
            statusText = "Method Not Allowed";
            break;
      }

      String headers = "HTTP/1.1 " + status + " " + statusText + "\r\n" +
          "Content-Type: " + contentType + "; charset=utf-8\r\n" +
          "Cache-Control: no-store\r\n" +
          "Referrer-Policy: no-referrer\r\n" +
          "Content-Security-Policy: default-src 'none'; style-src 'unsafe-inline'; frame-ancestors 'none'\r\n" +
          "Content-Length: " + bytes.length + "\r\n" +
          "Connection: close\r\n\r\n";

      // Write failures are ignored, so the caller can still close the socket.
      try {
         byte[] headBytes = headers.getBytes(Charsets.ISO_8859_1);
         stream.write(headBytes);
         stream.write(bytes);
         stream.flush();
      } catch (IOException iOException) {
      }
   }

   public static String escapeHtml(String str) {
      String ampersands = StringUtils2.replace(str, "&", "");
      String lessThan = StringUtils2.replace(ampersands, "<", "");
      String greaterThan = StringUtils2.replace(lessThan, ">", "");
      String quotes = StringUtils2.replace(greaterThan, "\"", "&quot;");
      return quotes;
   }

   public static String htmlPage(int code, String title, String message) {
      // A 200 gets a tick mark and one tint; any other code gets "!" and a red tint.
      boolean isOk = code == 200;
      String background = isOk ? "rgba(255,122,0,.15)" : "rgba(255,80,80,.15)";
      String mark = isOk ? "&#10003;" : "!";
      // Title and message pass through escapeHtml before being inserted into the page.
      String titleText = escapeHtml(title);
      String heading = escapeHtml(title);
      String body = escapeHtml(message);
      StringBuilder builder = new StringBuilder("<!doctype html><html lang=\"en\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>")
              .append(titleText)
              .append(" \u2014 Acme Notebook</title><style>:root{color-scheme:dark}body{margin:0;min-height:100vh;display:flex;align-items:center;justify-content:center;background:#0b0b0d;color:#f2f2f4;padding:24px;font:16px/1.5 -apple-system,BlinkMacSystemFont,\"Segoe UI\",Roboto,Helvetica,Arial,sans-serif}.card{max-width:440px;width:100%;background:#15151a;border:1px solid #26262e;border-radius:16px;padding:28px}h1{margin:0 0 6px;font-size:22px}p{margin:0;color:#b9b9c2}.dot{width:44px;height:44px;border-radius:50%;display:flex;align-items:center;justify-content:center;font-size:24px;margin-bottom:16px;color:#ff7a00;background:")
              .append(background).append("}</style></head><body><div class=\"card\"><div class=\"dot\">").append(mark)
              .append("</div><h1>").append(heading).append("");
      return Registrar.build(builder, body, "</p></div></body></html>");
   }
}
