package app.eink;

import com.galviria.galviria.NativePlayerPlugin;

/**
 * Sends position and changed duration events every 200 ms while the player is ready and set to
 * play; otherwise detaches itself from the player instance.
 */
public final class PositionUpdater implements Runnable {
  public final NativePlayerPlugin plugin;
  public final int playerId;
  public final i5.p_2 durationState;

  public PositionUpdater(NativePlayerPlugin plugin, int playerId, i5.p_2 durationState) {
    this.plugin = plugin;
    this.playerId = playerId;
    this.durationState = durationState;
  }

  @Override
  public void run() {
    PlayerInstance instance = (PlayerInstance) plugin.players.get(playerId);
    if (instance == null) return;
    y0.c0_2 p = (y0.c0_2) instance.player;
    p.z();
    // Reschedules only while all three checks hold. Any other case falls through and detaches the
    // updater.
    if (p.Y.e == 3 && p.k()) {
      p.z();
      if (p.Y.n == 0) {
        plugin.sendEvent(playerId, "position", Long.valueOf(p.f()));
        long duration = p.j();
        // durationState.g holds the last duration sent, so a duration goes out only when it is
        // positive and has changed.
        if (duration != -9223372036854775807L && duration > 0 && duration != durationState.g) {
          durationState.g = duration;
          plugin.sendEvent(playerId, "duration", Long.valueOf(duration));
        }
        plugin.handler.postDelayed(this, 200);
        return;
      }
    }
    // No new post is made on this path, so polling stops until something starts it again.
    instance.positionUpdater = null;
  }
}
