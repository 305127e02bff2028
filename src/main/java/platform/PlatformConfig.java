package platform;

public class PlatformConfig {
}
