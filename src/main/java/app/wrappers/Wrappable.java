package app.wrappers;

/** A value source that ValueWrappers wraps once. */
public interface Wrappable {
}
