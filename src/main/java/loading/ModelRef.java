package loading;

import app.functions.Producer;

import kotlin.Lazy;
import kotlin.LazyKt;

/** A value made once, on first use, by its producer (kotlin.Lazy): a native runtime's load error, or null. */
public final class ModelRef implements Lazy<Object> {
    private final Lazy<Object> lazy;

    public ModelRef(Producer producer) {
        this.lazy = LazyKt.lazy(producer);
    }

    public Object get() {
        return lazy.getValue();
    }

    @Override
    public Object getValue() {
        return lazy.getValue();
    }

    @Override
    public boolean isInitialized() {
        return lazy.isInitialized();
    }
}
