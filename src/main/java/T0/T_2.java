package T0;

/**
 * The lifecycle ViewModelProvider as ActivityLazyInitializer inlines it: the store, the factory and the creation
 * extras it was made with.
 */
public final class T_2 {
    public final Object h;
    public final Object i;
    public final Object j;

    public T_2(Object store, Object factory, Object extras) {
        this.h = store;
        this.i = factory;
        this.j = extras;
    }
}
