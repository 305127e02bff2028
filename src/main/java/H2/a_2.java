package H2;

import kotlin.jvm.functions.Function0;

/** A function of no arguments (kotlin Function0) whose body is a(). */
public interface a_2 extends Function0<Object> {
    Object a();

    @Override
    default Object invoke() {
        return a();
    }
}
