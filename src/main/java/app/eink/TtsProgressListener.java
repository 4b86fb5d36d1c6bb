package app.eink;

import android.speech.tts.UtteranceProgressListener;

/**
 * Forwards engine progress callbacks to the plugin, tagged with the session generation given at
 * construction.
 * Every event is posted to the main handler because these callbacks arrive off the main thread.
 */
public final class TtsProgressListener extends UtteranceProgressListener {
    public final TtsPlugin plugin;
    public final int generation;

    public TtsProgressListener(TtsPlugin plugin, int generation) {
        this.plugin = plugin;
        this.generation = generation;
    }

    @Override // android.speech.tts.UtteranceProgressListener
    public final void onDone(String utteranceId) {
        TtsPlugin.dispatchProgress(this.plugin, this.generation, utteranceId, "done");
    }

    @Override // android.speech.tts.UtteranceProgressListener
    public final void onError(String utteranceId) {
        TtsPlugin.dispatchProgress(this.plugin, this.generation, utteranceId, "error");
    }

    /**
     * Both error overloads report the same "error" event, and the engine error code is dropped.
     */
    @Override // android.speech.tts.UtteranceProgressListener
    public final void onError(String utteranceId, int errorCode) {
        TtsPlugin.dispatchProgress(this.plugin, this.generation, utteranceId, "error");
    }

    /**
     * Range events carry the start offset as the last argument, where every other event passes 0.
     */
    @Override // android.speech.tts.UtteranceProgressListener
    public final void onRangeStart(String utteranceId, int start, int end, int frame) {
        this.plugin.mainHandler.post(new EventEmitTask(this.generation, this.plugin, utteranceId, "range", start));
    }

    @Override // android.speech.tts.UtteranceProgressListener
    public final void onStart(String utteranceId) {
        TtsPlugin.dispatchProgress(this.plugin, this.generation, utteranceId, "start");
    }

    /**
     * A stop is always reported as "interrupted", whatever the flag says.
     */
    @Override // android.speech.tts.UtteranceProgressListener
    public final void onStop(String utteranceId, boolean interrupted) {
        TtsPlugin.dispatchProgress(this.plugin, this.generation, utteranceId, "interrupted");
    }
}
