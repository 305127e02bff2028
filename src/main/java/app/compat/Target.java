package app.compat;

/** The field-annotation type the ThrowingHandler encoders tag their fields with (a class literal only). */
public final class Target {
}
