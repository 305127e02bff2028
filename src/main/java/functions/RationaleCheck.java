package functions;

/** Tells whether a permission may still be asked for. */
public interface RationaleCheck {
    Object checkRationale(Object permission);
}
