package app.eink;

import com.example.shortplay.HttpBridge;
import com.galviria.galviria.NativePlayerPlugin;

import java.util.Map;

import p5.j_2;

import r0.z0_2;

/**
 * Forwards the callbacks of one player to Dart as events tagged with its player id.
 */
public final class PlayerEventListener implements r0.l0_2 {
  public final NativePlayerPlugin plugin;
  public final int playerId;
  public final y0.c0_2 player;
  public final i5.n_2 firstFrameState;
  public final String sourceUrl;

  public PlayerEventListener(NativePlayerPlugin plugin, int playerId, y0.c0_2 player, i5.n_2 firstFrameState, String sourceUrl) {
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
  public void B(boolean isPlaying) {
    plugin.sendEvent(playerId, "playing", Boolean.valueOf(isPlaying));
    // Position polling starts only on a change to playing. PositionUpdater stops by itself once
    // its checks fail, so nothing stops it here.
    if (isPlaying) {
      plugin.startPositionUpdates(playerId);
    }
  }

  /** Posts the decoder's video size to Dart once both dimensions are positive. */
  @Override
  public void a(z0_2 videoSize) {
    // Sizes with a zero or negative side are dropped and never posted.
    if (videoSize.a <= 0 || videoSize.b <= 0) {
      return;
    }
    // The instance is looked up when the callback runs. A player that is already removed gives
    // null, and nothing is posted.
    PlayerInstance current = (PlayerInstance) plugin.players.get(playerId);
    if (current == null) {
      return;
    }
    player.z();
    r0.p_2 videoFormat = player.K;
    int formatRotation = videoFormat != null ? videoFormat.v : 0;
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
  public void b(r0.i0_2 error) {
    j_2 causes = p5.k_2.R(p5.k_2.Q(error, new com.example.shortplay.IndexedFunction(5)));
    p5.f_2 matches = new p5.f_2(new p5.g_2(causes, true, ResponseCodeErrorFilter.INSTANCE));
    // Only the first matching cause is used, and its status code wins over the recorded one below.
    w0.u_2 invalidResponseError = (w0.u_2) (matches.hasNext() ? matches.next() : null);
    Integer httpStatusCode = invalidResponseError != null ? Integer.valueOf(invalidResponseError.i) : null;

    // Without a response-code error in the cause chain, use the last HTTP status seen for the source.
    if (httpStatusCode == null && sourceUrl != null) {
      httpStatusCode = HttpBridge.INSTANCE.lastHttpStatus(sourceUrl);
    }

    // httpStatusCode may still be null here, and the event then carries null for it.
    Map errorEvent = v4.r_2.N(
        new u4.c_2("message", "Playback failed"),
        new u4.c_2("errorCode", error.g),
        new u4.c_2("httpStatusCode", httpStatusCode),
        new u4.c_2("decoder", plugin.decoderDiagnostics(error))
    );
    plugin.sendEvent(playerId, "error", errorEvent);
  }

  /** Reports the first rendered frame once. */
  @Override
  public void k() {
    i5.n_2 state = firstFrameState;
    // state.g is never cleared in this class, so only the first call sends firstFrame.
    if (!state.g) {
      state.g = true;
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
  public void p(int reason, boolean playWhenReady) {
    plugin.sendEvent(playerId, "playWhenReady", Boolean.valueOf(playWhenReady));
  }

  /**
   * Player state changed.
   *
   * @param state State.
   */
  @Override
  public void u(int state) {
    switch (state) {
      case 2:
        plugin.sendEvent(playerId, "buffering", Boolean.TRUE);
        break;
      case 3:
        plugin.sendEvent(playerId, "buffering", Boolean.FALSE);
        // Report the duration as soon as it is known.
        long dur = player.j();
        if (dur != -9223372036854775807L) {
          plugin.sendEvent(playerId, "duration", Long.valueOf(dur));
        }
        break;
      case 4:
        // The final position is sent before completed, so Dart has it when it handles completion.
        plugin.sendEvent(playerId, "position", player.f());
        plugin.sendEvent(playerId, "completed", Boolean.TRUE);
        break;
    }
  }
}
