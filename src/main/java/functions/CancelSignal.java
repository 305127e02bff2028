package functions;

/** A function of no arguments (kotlin Function0) whose body is provideValue(). */
public interface CancelSignal {
    Object provideValue();
}
