package H2;

import java.io.Serializable;

/** A function of two arguments (kotlin Function2). */
public interface p_2 {
    Object d(Serializable first, Object second) throws Exception;
}
