package player;

/** A player whose audio focus a FocusManager looks after. */
public final class PlayerSession {
    public final PlayerCore player;

    public PlayerSession(PlayerCore player) {
        this.player = player;
    }
}
