package functions;

/** Tells whether a permission may still be asked for. */
public interface ActivityCallback {
    Object checkRationale(Object permission);
}
