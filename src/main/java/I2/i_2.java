package I2;

/** A mutable cell a lambda writes into (kotlin.jvm.internal.Ref.ObjectRef). */
public final class i_2 {
    public Object h;
}
