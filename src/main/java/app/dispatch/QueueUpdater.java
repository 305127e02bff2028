package app.dispatch;

/** media3's ControllerLegacyCbForBroadcast: the legacy stub whose queue it sets. */
public final class QueueUpdater {
    public Object legacyStub;
}
