package I2;

/** A bound function reference (kotlin.jvm.internal.FunctionReferenceImpl): h is the bound receiver. */
public abstract class d_2 {
    public final Object h;

    public d_2(int arity, Object receiver, Class owner, String name, String signature) {
        this.h = receiver;
    }
}
