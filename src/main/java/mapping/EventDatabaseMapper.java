package mapping;

/** A step run on a database or cursor, giving a result. */
public interface EventDatabaseMapper {
    Object apply(Object input);
}
