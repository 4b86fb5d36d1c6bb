/*
 * Drives the system TTS plugin over the galviria/system_tts channel through a Dart helper that
 * plays the Dart side, with Robolectric shadows for the speech engine, audio focus and package
 * manager. Before each test, installEngines registers fake TTS services and subscribes to the
 * events channel, so every event a test triggers lands in events. The initialize helper sends
 * "initialize", completes engine start-up with SUCCESS when the reply is still pending, then idles
 * so the reply can settle. The tests cover engine listing, speak preconditions, progress events,
 * interruptions from focus loss or noisy output, and start-up failures.
 */
package com.galviria.galviria;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class TtsPluginTest {
    static final String CHANNEL = "galviria/system_tts";
    Dart dart;
    List<Object> events;

    @Before
    public void installEngines() {
        // org.zeta.tts is registered twice and ahead of com.alpha.tts, yet the engines reply
        // expects each package once, sorted by package name.
        for (String name : new String[] {"org.zeta.tts", "com.alpha.tts", "org.zeta.tts"}) {
            ResolveInfo info = new ResolveInfo();
            info.serviceInfo = new ServiceInfo();
            info.serviceInfo.packageName = name;
            // The label is the text after the first dot, so org.zeta.tts becomes zeta.tts.
            info.nonLocalizedLabel = name.substring(name.indexOf('.') + 1);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("android.intent.action.TTS_SERVICE"), info);
        }
        dart = new Dart();
        // Subscribing here, before any call, means events holds every event in the order it was
        // sent.
        events = dart.listen("galviria/system_tts_events");
    }

    Dart.Reply initialize(Map<String, Object> args) {
        Dart.Reply reply = dart.call(CHANNEL, "initialize", args);
        // A reply that is already settled, such as no_engine, needs no start-up callback; only a
        // pending one gets SUCCESS from the last created engine.
        if (!reply.done) {
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        Dart.idle(10);
        return reply;
    }

    @Test
    public void speaksWithFocusAndSendsItsProgress() {
        Dart.Reply engines = dart.call(CHANNEL, "engines", null);
        assertEquals(List.of(Map.of("package", "com.alpha.tts", "label", "alpha.tts"),
            Map.of("package", "org.zeta.tts", "label", "zeta.tts")), ((Map<?, ?>) engines.value).get("engines"));
        // Speaking before a successful initialize is refused with not_ready.
        assertEquals("not_ready", dart.call(CHANNEL, "speak", Map.of("text", "你好", "id", "u1")).code);

        // Simplified Chinese must be available, or initialize fails with language_missing, as the
        // third test shows.
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        // A successful initialize replies with the engine's maximum input length, whatever rate is
        // passed.
        assertEquals(TextToSpeech.getMaxSpeechInputLength(), initialize(Map.of("rate", 3.0)).value);
        // Text that is only whitespace is refused with invalid_text.
        assertEquals("invalid_text", dart.call(CHANNEL, "speak", Map.of("text", " ", "id", "u1")).code);
        assertEquals(true, dart.call(CHANNEL, "speak", Map.of("text", "你好", "id", "u1")).done);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("你好", shadowOf(tts).getLastSpokenText());

        UtteranceProgressListener progress = shadowOf(tts).getUtteranceProgressListener();
        // Start and done carry start 0, the range event carries its start offset 1, and the
        // repeated onDone gives only one done event.
        progress.onStart("u1");
        progress.onRangeStart("u1", 1, 2, 0);
        progress.onDone("u1");
        progress.onDone("u1");
        Dart.idle(10);
        assertEquals(List.of(Map.of("type", "start", "id", "u1", "start", 0), Map.of("type", "range", "id", "u1", "start", 1),
            Map.of("type", "done", "id", "u1", "start", 0)), events);
        assertEquals(true, dart.call(CHANNEL, "settings", null).done);
        // settings replies done and launches the system TTS settings screen.
        assertEquals("com.android.settings.TTS_SETTINGS",
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        assertEquals(true, dart.call(CHANNEL, "shutdown", null).done);
        assertEquals(true, shadowOf(tts).isShutdown());
    }

    @Test
    public void focusLossAndNoisyOutputInterruptSpeech() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        initialize(Map.of());
        dart.call(CHANNEL, "speak", Map.of("text", "一", "id", "u1"));
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // Losing audio focus stops the engine and sends interrupted with the id of the utterance
        // being spoken.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        Dart.idle(10);
        // Speaking alone sends no event, so the interruption is the first one.
        assertEquals(Map.of("type", "interrupted", "id", "u1"), events.get(0));
        assertEquals(true, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped());

        dart.call(CHANNEL, "speak", Map.of("text", "二", "id", "u2"));
        // The noisy-output broadcast interrupts u2 the same way, giving the second event.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Dart.idle(10);
        assertEquals(Map.of("type", "interrupted", "id", "u2"), events.get(1));

        // When the focus request is refused, speak fails with audio_focus.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertEquals("audio_focus", dart.call(CHANNEL, "speak", Map.of("text", "三", "id", "u3")).code);
    }

    @Test
    public void initializeFailsForAMissingEngineOrLanguageAndAfterItsTimeout() {
        // A package that isn't installed fails with no_engine; an installed one still fails with
        // language_missing until the language is available.
        assertEquals("no_engine", initialize(Map.of("engine", "com.other.tts")).code);
        assertEquals("language_missing", initialize(Map.of("engine", "com.alpha.tts")).code);

        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        Dart.Reply first = dart.call(CHANNEL, "initialize", Map.of());
        Dart.Reply second = dart.call(CHANNEL, "initialize", Map.of());
        // A second initialize cancels the one still pending.
        assertEquals("cancelled", first.code);
        // The engine never answers, so the 15 s timeout does.
        Dart.idle(14000);
        // At 14000 ms the second call is still open; 1000 ms more reaches 15000 ms and it fails
        // with init_timeout.
        assertEquals(false, second.done);
        Dart.idle(1000);
        assertEquals("init_timeout", second.code);
    }
}
