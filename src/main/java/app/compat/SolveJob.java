package app.compat;

/** The field-annotation type the ErrorHandler encoders tag their fields with (a class literal only). */
public final class SolveJob {
}
