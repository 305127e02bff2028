/*
 * Holds a byte array, its MIME type and a version number in final fields, storing the array as
 * passed rather than copying it.
 */
package app.export;

public final class DataBlob {
  public DataBlob(byte[] data, String mime, long version) {
    this.data = data;
    this.mime = mime;
    this.version = version;
  }

  public final byte[] data;
  public final String mime;
  public final long version;
}
