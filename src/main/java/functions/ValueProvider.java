package functions;

/** A function of no arguments (kotlin Function0) whose body is provideValue(). */
public interface ValueProvider {
    Object provideValue();
}
