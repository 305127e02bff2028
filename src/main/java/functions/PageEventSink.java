package functions;

import java.io.Serializable;

import kotlin.jvm.functions.Function2;

/** Delivers a named event with its detail to the page; as a Function2 it can be an event sink. */
public interface PageEventSink extends Function2<Object, Object, Object> {
    Object dispatchEvent(Serializable name, Object detail);

    @Override
    default Object invoke(Object name, Object detail) {
        return dispatchEvent((Serializable) name, detail);
    }
}
