package pool;

/** A bounded pool of reusable objects (androidx Pools-like). */
public class ObjectPool {
    public final Object[] items;
    public int size;

    public ObjectPool(int maxSize) {
        items = new Object[maxSize];
    }
}
