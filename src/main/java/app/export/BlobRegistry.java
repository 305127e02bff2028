/*
 * Holds one process-wide concurrent map with raw key and value types, shared through a static
 * field.
 */
package app.export;

import java.util.concurrent.ConcurrentHashMap;

public abstract class BlobRegistry {
  public static final ConcurrentHashMap entries = new ConcurrentHashMap();
}
