package factory;

/** A dagger-style factory (datatransport's SQLiteEventStore_Factory role). */
public interface InstanceFactory {
    Object get();
}
