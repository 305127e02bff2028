package o2;

/** Play services' ListenerHolder as the module-install call passes it: a type only. */
public interface n_2 {
}
