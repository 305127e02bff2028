package supply;

/**
 * A single no-argument method returning an untyped Object lets implementations supply any value.
 */
public interface Supplier {
   Object get();
}
