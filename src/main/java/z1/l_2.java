package z1;

/** Play services' module-install client implementation (obfuscated in play-services-base), as a type only. */
public interface l_2 {
}
