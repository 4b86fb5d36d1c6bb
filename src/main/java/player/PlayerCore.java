package player;

/** What a focus change does to a player: -1 stop, 0 wait, 1 play, with the reason for the change. */
public interface PlayerCore {
    void updatePlayback(int focusCommand, boolean playWhenReady, int reason);

    boolean playRequested();
}
