package app.functions;

import kotlin.jvm.functions.Function0;

/** A function of no arguments (kotlin Function0) whose body is call(). */
public interface Producer extends Function0<Object> {
    Object call();

    @Override
    default Object invoke() {
        return call();
    }
}
