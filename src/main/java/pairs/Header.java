package pairs;

/** Two values, such as a header name and its value or a status and a body (kotlin.Pair). */
public final class Header {
    public final Object first;
    public final Object second;

    public Header(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
