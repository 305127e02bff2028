package platform;

/** A library configuration value (unidentified); only created and passed on. */
public class PlatformConfig {
}
