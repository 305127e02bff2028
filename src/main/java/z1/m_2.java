package z1;

/** Play services' module-install client (obfuscated in play-services-base): the bound client a module request goes through. */
public abstract class m_2 extends com.google.android.gms.common.internal.BoundServiceClient {
}
