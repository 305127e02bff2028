package H2;

/** A function of one argument (kotlin Function1). */
public interface l_2 {
    Object c_3(Object arg);
}
