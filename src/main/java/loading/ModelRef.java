package loading;

import app.functions.Producer;

import kotlin.Lazy;
import kotlin.LazyKt;

/** A value made once, on first use, by its producer (kotlin.Lazy): a native runtime's load error, or null. */
public final class ModelRef {
    private final Lazy<Object> value;

    public ModelRef(Producer producer) {
        this.value = LazyKt.lazy(producer);
    }

    public Object get() {
        return value.getValue();
    }
}
