/*
 * Listens to one player's analytics and reports each video decoder's name to the plugin as a
 * "decoderInitialized" event. When the name carries one of two software-decoder prefixes, it then
 * asks the plugin to switch that player to a SurfaceTexture output. The event is always sent
 * before the swap request.
 */
package app.eink;

import com.galviria.galviria.NativePlayerPlugin;

import java.util.Collections;

import kotlin.text.StringsKt;

/**
 * Reports each decoder initialization for one player.
 */
public final class DecoderInitListener implements androidx.media3.exoplayer.analytics.AnalyticsListener {
    public final NativePlayerPlugin plugin;
    public final int playerId;

    public DecoderInitListener(NativePlayerPlugin plugin, int playerId) {
        this.plugin = plugin;
        this.playerId = playerId;
    }

    @Override
    public final void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        this.plugin.sendEvent(this.playerId, "decoderInitialized", Collections.singletonMap("name", decoderName));
        // Software decoders get moved onto a SurfaceTexture output.
        if (StringsKt.startsWith(decoderName, "OMX.google.", false) || StringsKt.startsWith(decoderName, "c2.android.", false)) {
            this.plugin.maybeSwapToSurfaceTexture(this.playerId);
        }
    }
}
