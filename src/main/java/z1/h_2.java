package z1;

/** Play services' module-install service proxy (obfuscated in play-services-base). */
public abstract class h_2 extends G1.a_2 {
}
