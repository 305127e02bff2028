package app.export;

/**
 * Holds bytes with their MIME type and a version; the array is stored as given.
 */
public final class DataBlob {
  public DataBlob(byte[] value, String value2, long version) {
    data = value;
    mime = value2;
    this.version = version;
  }

  public final byte[] data;
  public final String mime;
  public final long version;
}
