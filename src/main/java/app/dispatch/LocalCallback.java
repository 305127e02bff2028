package app.dispatch;

/** media3's MediaControllerStub: a controller in this process. */
public abstract class LocalCallback implements ConnectionCallback {
}
