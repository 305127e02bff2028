package app.dispatch;

/** media3's PlayerInfo as sent to a connecting controller. */
public final class PlayerSnapshot {
    public final Object playerInfo;

    public PlayerSnapshot(Object playerInfo) {
        this.playerInfo = playerInfo;
    }
}
