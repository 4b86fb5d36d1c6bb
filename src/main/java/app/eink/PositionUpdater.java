package app.eink;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.galviria.galviria.NativePlayerPlugin;

import kotlin.jvm.internal.Ref;

/**
 * Sends position and changed duration events every 200 ms while the player is ready and set to
 * play; otherwise detaches itself from the player instance.
 */
public final class PositionUpdater implements Runnable {
  public final NativePlayerPlugin plugin;
  public final int playerId;
  public final Ref.LongRef durationState;

  public PositionUpdater(NativePlayerPlugin plugin, int playerId, Ref.LongRef durationState) {
    this.plugin = plugin;
    this.playerId = playerId;
    this.durationState = durationState;
  }

  @Override
  public void run() {
    PlayerInstance instance = plugin.players.get(playerId);
    if (instance == null) return;
    ExoPlayer p = instance.player;
    // Reschedules only while all three checks hold. Any other case falls through and detaches the
    // updater.
    if (p.getPlaybackState() == Player.STATE_READY && p.getPlayWhenReady()) {
      if (p.getPlaybackSuppressionReason() == Player.PLAYBACK_SUPPRESSION_REASON_NONE) {
        plugin.sendEvent(playerId, "position", Long.valueOf(p.getCurrentPosition()));
        long duration = p.getDuration();
        // durationState.element holds the last duration sent, so a duration goes out only when it is
        // positive and has changed.
        if (duration != C.TIME_UNSET && duration > 0 && duration != durationState.element) {
          durationState.element = duration;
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
