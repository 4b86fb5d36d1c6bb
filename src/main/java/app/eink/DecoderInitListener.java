package app.eink;

import com.galviria.galviria.NativePlayerPlugin;

import java.util.Collections;
import java.util.Map;

/**
 * Reports each decoder initialization for one player session.
 */
public final class DecoderInitListener implements z0.b_2 {
    public final NativePlayerPlugin plugin;
    public final int sessionId;

    public DecoderInitListener(NativePlayerPlugin nativePlayerPlugin, int i) {
        this.plugin = nativePlayerPlugin;
        this.sessionId = i;
    }

    @Override
    public final void i(z0.a_2 a_2Var, String str) {
        // The event goes out for every decoder, before any possible surface swap.
        Map singletonMap = Collections.singletonMap("name", str);
        this.plugin.sendEvent(this.sessionId, "decoderInitialized", singletonMap);
        // Software decoders get moved onto a SurfaceTexture output.
        if (q5.o_2.R(str, "OMX.google.", false) || q5.o_2.R(str, "c2.android.", false)) {
            this.plugin.maybeSwapToSurfaceTexture(this.sessionId);
        }
    }
}
