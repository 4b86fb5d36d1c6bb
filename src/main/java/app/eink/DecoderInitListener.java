package app.eink;

import com.galviria.galviria.NativePlayerPlugin;

import java.util.Collections;
import java.util.Map;

/**
 * Reports each decoder initialization for one player session.
 */
public final class DecoderInitListener implements androidx.media3.exoplayer.analytics.AnalyticsListener {
    public final NativePlayerPlugin plugin;
    public final int sessionId;

    public DecoderInitListener(NativePlayerPlugin nativePlayerPlugin, int i) {
        this.plugin = nativePlayerPlugin;
        this.sessionId = i;
    }

    @Override
    public final void onVideoDecoderInitialized(EventTime a_2Var, String str, long initializedTimestampMs, long initializationDurationMs) {
        // The event goes out for every decoder, before any possible surface swap.
        Map singletonMap = Collections.singletonMap("name", str);
        this.plugin.sendEvent(this.sessionId, "decoderInitialized", singletonMap);
        // Software decoders get moved onto a SurfaceTexture output.
        if (kotlin.text.StringsKt.startsWith(str, "OMX.google.", false) || kotlin.text.StringsKt.startsWith(str, "c2.android.", false)) {
            this.plugin.maybeSwapToSurfaceTexture(this.sessionId);
        }
    }
}
