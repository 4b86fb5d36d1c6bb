/*
 * Delivers one speech-progress event to Flutter, but only while it still belongs to the owner's
 * current session and utterance. If its serial no longer matches sessionGeneration, or its id
 * differs from currentUtteranceId, it does nothing, so events queued before a change are dropped.
 */
package app.eink;

import io.flutter.plugin.common.EventChannel;

import kotlin.Pair;

import kotlin.collections.MapsKt;

public final class EventEmitTask implements Runnable {
    public final int expectedSerial;
    public final TtsPlugin owner;
    public final String utteranceId;
    public final String type;
    public final int start;

    public EventEmitTask(int expectedSerial, TtsPlugin owner, String utteranceId, String type, int start) {
        this.expectedSerial = expectedSerial;
        this.owner = owner;
        this.utteranceId = utteranceId;
        this.type = type;
        this.start = start;
    }

    @Override
    public final void run() {
        if (expectedSerial != owner.sessionGeneration) return;
        if (utteranceId == null || !utteranceId.equals(owner.currentUtteranceId)) {
            return;
        }
        EventChannel.EventSink sink = owner.eventSink;
        if (sink != null) {
            sink.success(MapsKt.mapOf(
                    new Pair("type", type),
                    new Pair("id", utteranceId),
                    new Pair("start", start)
            ));
        }
        switch (type) {
            // Terminal events clear the current utterance even when no sink is attached, so later
            // tasks for that id are dropped.
            case "done", "error", "interrupted" -> owner.currentUtteranceId = null;
            default -> {}
        }
    }
}
