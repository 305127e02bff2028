package I2;

/** A bound function reference (kotlin.jvm.internal.FunctionReferenceImpl): h is the bound receiver. */
public abstract class FunctionReferenceImpl {
    public final Object h;

    public FunctionReferenceImpl(int arity, Object receiver, Class owner, String name, String signature) {
        this.h = receiver;
    }
}
