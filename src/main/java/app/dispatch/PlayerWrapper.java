package app.dispatch;

/** media3's PlayerWrapper as the session's connect code reads it. */
public interface PlayerWrapper {
    Object playerInfo();

    Object availableCommands();
}
