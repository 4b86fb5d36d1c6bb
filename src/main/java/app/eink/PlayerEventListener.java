package app.eink;

import com.example.shortplay.HttpBridge;
import com.galviria.galviria.NativePlayerPlugin;

import java.util.Iterator;
import java.util.Map;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;

import com.example.shortplay.UnaryDispatcher;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Ref;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/**
 * Forwards the callbacks of one player to Dart as events tagged with its player id.
 */
public final class PlayerEventListener implements Player.Listener {
  public final NativePlayerPlugin plugin;
  public final int playerId;
  public final ExoPlayer player;
  public final Ref.BooleanRef firstFrameState;
  public final String sourceUrl;

  public PlayerEventListener(NativePlayerPlugin plugin, int playerId, ExoPlayer player, Ref.BooleanRef firstFrameState, String sourceUrl) {
    this.plugin = plugin;
    this.playerId = playerId;
    this.player = player;
    this.firstFrameState = firstFrameState;
    this.sourceUrl = sourceUrl;
  }

  /**
   * Is playing changed.
   *
   * @param isPlaying Whether the value is playing.
   */
  @Override
  public void onIsPlayingChanged(boolean isPlaying) {
    plugin.sendEvent(playerId, "playing", Boolean.valueOf(isPlaying));
    // Position polling starts only on a change to playing. PositionUpdater stops by itself once
    // its checks fail, so nothing stops it here.
    if (isPlaying) {
      plugin.startPositionUpdates(playerId);
    }
  }

  /** Posts the decoder's video size to Dart once both dimensions are positive. */
  @Override
  public void onVideoSizeChanged(VideoSize videoSize) {
    // Sizes with a zero or negative side are dropped and never posted.
    if (videoSize.width <= 0 || videoSize.height <= 0) {
      return;
    }
    // The instance is looked up when the callback runs. A player that is already removed gives
    // null, and nothing is posted.
    PlayerInstance current = plugin.players.get(playerId);
    if (current == null) {
      return;
    }
    Format videoFormat = player.getVideoFormat();
    int formatRotation = videoFormat != null ? videoFormat.rotationDegrees : 0;
    int rotationCorrection = current.videoOutput.rotationCorrection(formatRotation);
    // Posted rather than sent directly. VideoSizeNotifier rechecks the engine and the instance
    // when it runs, because either may change before then.
    plugin.handler.post(new VideoSizeNotifier(
        plugin,
        playerId,
        current,
        videoSize,
        rotationCorrection,
        formatRotation
    ));
  }

  /**
   * Player error.
   *
   * @param error Error state or value.
   */
  @Override
  public void onPlayerError(PlaybackException error) {
    Sequence causes = SequencesKt.generateSequence(error, new UnaryDispatcher(5));
    Iterator matches = SequencesKt.filter(causes, TypeMatcher.matchesTransfer).iterator();
    // Only the first matching cause is used, and its status code wins over the recorded one below.
    HttpDataSource.InvalidResponseCodeException invalidResponseError = (HttpDataSource.InvalidResponseCodeException) (matches.hasNext() ? matches.next() : null);
    Integer httpStatusCode = invalidResponseError != null ? Integer.valueOf(invalidResponseError.responseCode) : null;

    // Without a response-code error in the cause chain, use the last HTTP status seen for the source.
    if (httpStatusCode == null && sourceUrl != null) {
      httpStatusCode = HttpBridge.INSTANCE.lastHttpStatus(sourceUrl);
    }

    // httpStatusCode may still be null here, and the event then carries null for it.
    Map errorEvent = MapsKt.mapOf(
        new Pair("message", "Playback failed"),
        new Pair("errorCode", error.errorCode),
        new Pair("httpStatusCode", httpStatusCode),
        new Pair("decoder", plugin.decoderDiagnostics(error))
    );
    plugin.sendEvent(playerId, "error", errorEvent);
  }

  /** Reports the first rendered frame once. */
  @Override
  public void onRenderedFirstFrame() {
    Ref.BooleanRef state = firstFrameState;
    // state.element is never cleared in this class, so only the first call sends firstFrame.
    if (!state.element) {
      state.element = true;
      plugin.sendEvent(playerId, "firstFrame", Boolean.TRUE);
    }
  }

  /**
   * Play when ready changed.
   *
   * @param playWhenReady Whether the value play when ready.
   * @param reason Reason.
   */
  @Override
  public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
    plugin.sendEvent(playerId, "playWhenReady", Boolean.valueOf(playWhenReady));
  }

  /**
   * Player state changed.
   *
   * @param state State.
   */
  @Override
  public void onPlaybackStateChanged(int state) {
    switch (state) {
      case Player.STATE_BUFFERING:
        plugin.sendEvent(playerId, "buffering", Boolean.TRUE);
        break;
      case Player.STATE_READY:
        plugin.sendEvent(playerId, "buffering", Boolean.FALSE);
        // Report the duration as soon as it is known.
        long dur = player.getDuration();
        if (dur != C.TIME_UNSET) {
          plugin.sendEvent(playerId, "duration", Long.valueOf(dur));
        }
        break;
      case Player.STATE_ENDED:
        // The final position is sent before completed, so Dart has it when it handles completion.
        plugin.sendEvent(playerId, "position", player.getCurrentPosition());
        plugin.sendEvent(playerId, "completed", Boolean.TRUE);
        break;
    }
  }
}
