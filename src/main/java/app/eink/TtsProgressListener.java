package app.eink;

import android.speech.tts.UtteranceProgressListener;

/**
 * Forwards engine progress callbacks to the plugin, tagged with the int given at construction.
 * Every event is posted to the main handler because these callbacks arrive off the main thread.
 */
public final class TtsProgressListener extends UtteranceProgressListener {
    public final TtsPlugin plugin;
    public final int utteranceId;

    public TtsProgressListener(TtsPlugin ttsPlugin, int i) {
        this.plugin = ttsPlugin;
        this.utteranceId = i;
    }

    @Override // android.speech.tts.UtteranceProgressListener
    public final void onDone(String str) {
        TtsPlugin.dispatchProgress(this.plugin, this.utteranceId, str, "done");
    }

    @Override // android.speech.tts.UtteranceProgressListener
    public final void onError(String str) {
        TtsPlugin.dispatchProgress(this.plugin, this.utteranceId, str, "error");
    }

    /**
     * Both error overloads report the same "error" event, and the engine error code is dropped.
     */
    @Override // android.speech.tts.UtteranceProgressListener
    public final void onError(String str, int i) {
        TtsPlugin.dispatchProgress(this.plugin, this.utteranceId, str, "error");
    }

    /**
     * Range events carry the start offset as the last argument, where every other event passes 0.
     */
    @Override // android.speech.tts.UtteranceProgressListener
    public final void onRangeStart(String str, int i, int i2, int i3) {
        TtsPlugin ttsPlugin = this.plugin;
        ttsPlugin.mainHandler.post(new app.eink.EventEmitTask(this.utteranceId, ttsPlugin, str, "range", i));
    }

    @Override // android.speech.tts.UtteranceProgressListener
    public final void onStart(String str) {
        TtsPlugin.dispatchProgress(this.plugin, this.utteranceId, str, "start");
    }

    /**
     * A stop is always reported as "interrupted", whatever the flag says.
     */
    @Override // android.speech.tts.UtteranceProgressListener
    public final void onStop(String str, boolean z) {
        TtsPlugin.dispatchProgress(this.plugin, this.utteranceId, str, "interrupted");
    }
}
