/*
 * Built by the player listener on a video size change and posted to the plugin handler, it
 * captures the size and both rotation values up front, then, when run, sends them as one map on
 * the shared event sink.
 */
package app.eink;

import com.galviria.galviria.NativePlayerPlugin;

import io.flutter.plugin.common.EventChannel;

import androidx.media3.common.VideoSize;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Sends a videoSize event to Dart, provided the engine is still attached and the player is still
 * registered under its id.
 */
public final class VideoSizeNotifier implements Runnable {
  public final NativePlayerPlugin plugin;
  public final int playerId;
  public final PlayerInstance player;
  public final VideoSize videoSize;
  /**
   * Derived from formatRotation by the instance's video output before the notifier was posted.
   */
  public final int rotationCorrection;
  public final int formatRotation;

  public VideoSizeNotifier(NativePlayerPlugin plugin, int playerId, PlayerInstance player, VideoSize videoSize, int rotationCorrection, int formatRotation) {
    this.plugin = plugin;
    this.playerId = playerId;
    this.player = player;
    this.videoSize = videoSize;
    this.rotationCorrection = rotationCorrection;
    this.formatRotation = formatRotation;
  }

  @Override
  public void run() {
    if (!plugin.attachedToEngine) return;
    Object current = plugin.players.get(playerId);
    // Identity check: if the id was removed or now maps to another instance since posting, the
    // stale size is dropped.
    if (current != player) return;
    EventChannel.EventSink sink = plugin.eventSink;
    // With no sink set, the event is silently dropped.
    if (sink != null) {
      sink.success(MapsKt.mapOf(
              new Pair("playerId", playerId),
              new Pair("type", "videoSize"),
              new Pair("width", videoSize.width),
              new Pair("height", videoSize.height),
              new Pair("rotationCorrection", rotationCorrection),
              new Pair("formatRotation", formatRotation),
              new Pair("handlesCropAndRotation", player.videoOutput.handlesCropAndRotation())
      ));
    }
  }
}
