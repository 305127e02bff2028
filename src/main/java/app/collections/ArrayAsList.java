package app.collections;

import java.util.AbstractList;

/** A read-only list over an array, as Kotlin's mutableListOf(...) copies from. */
public final class ArrayAsList extends AbstractList<Object> {
    private final Object[] values;

    /** isVarargs: the array was made for this call, so it is not copied. */
    public ArrayAsList(Object[] values, boolean isVarargs) {
        this.values = isVarargs ? values : values.clone();
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public int size() {
        return values.length;
    }
}
