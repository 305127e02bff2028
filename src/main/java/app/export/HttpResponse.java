/*
 * Carries a status code with either a text body or raw bytes, plus a mime type and extra headers.
 * The two-argument form builds a JSON text reply with no extra headers.
 */
package app.export;

import java.util.Map;

public final class HttpResponse {
	public final int status;
	public final String body;
	public final byte[] bytes;
	public final String mimeType;
	public final Map headers;
  public HttpResponse(int status, String body, byte[] bytes, String mime, Map headers) {
	  this.status = status;
	  this.body = body;
	  this.bytes = bytes;
	  this.mimeType = mime;
	  this.headers = headers;
  }

  public HttpResponse(int status, String body) {
	  this(status, body, null,  "application/json; charset=utf-8", collections.EmptyMaps.INSTANCE);
  }
}
