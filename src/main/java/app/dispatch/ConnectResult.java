package app.dispatch;

import com.google.common.collect.ImmutableList;

/** media3's MediaSession.ConnectionResult: what a connecting controller may do and sees. */
public final class ConnectResult {
    public Object allowedCommands, playerCommands;
    public ImmutableList layout, mediaButtons;
}
