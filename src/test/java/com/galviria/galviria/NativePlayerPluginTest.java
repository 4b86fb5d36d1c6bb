/*
 * Drives the native player channel from the Dart side, using short WAV files written into the
 * app's files folder, and watches the event channel for the events that follow. Tests create a
 * player, call play, and then turn the looper until an event type appears. Each event is a map
 * with a "type" and an optional "value". The last test also covers the keep-alive service's media
 * controls, starting and stopping that service, the noisy-output broadcast, and teardown when the
 * activity is destroyed.
 */
package com.galviria.galviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativePlayerPluginTest {
    static final String CHANNEL = "galviria/native_player";

    /** A mono 16-bit PCM WAV of the given length at 8 kHz. */
    static File wav(File dir, int ms) throws IOException {
        // 8 samples per millisecond at 8 kHz, so 600 ms gives 4800 samples and 9600 data bytes.
        int samples = 8 * ms;
        // 44 bytes hold the RIFF/WAVE header with a single fmt chunk.
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 plus the data bytes, and fmt declares PCM (1), one channel, 8000 Hz,
        // 16000 bytes per second and 2-byte frames of 16 bits.
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            // A sine of amplitude 8000 with a period of 8π, about 25 samples, which is roughly 318
            // Hz at this rate.
            b.putShort((short) (8000 * Math.sin(i / 4.0)));
        }
        // Every call writes the same name, so a later call in the same folder overwrites the
        // earlier file.
        File file = new File(dir, "tone.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }

    static Object create(Dart dart, Map<String, Object> args) {
        Dart.Reply reply = dart.call(CHANNEL, "create", args);
        // create must answer with a map, and its playerId is handed back untyped for later calls.
        assertNotNull(reply.value);
        return ((Map<?, ?>) reply.value).get("playerId");
    }

    static boolean has(List<Object> events, String type, Object value) {
        for (Object event : events) {
            Map<?, ?> map = (Map<?, ?>) event;
            // A null value matches any event of the given type.
            if (type.equals(map.get("type")) && (value == null || value.equals(map.get("value")))) {
                return true;
            }
        }
        return false;
    }

    static void idleUntil(List<Object> events, String type) {
        // Bounded at 1000 rounds of 50 ms, so an event that never comes ends in a failed assertion
        // instead of a hang.
        for (int i = 0; i < 1000 && !has(events, type, null); i++) {
            Dart.idle(50);
        }
    }

    @Test
    public void playsALocalFileToCompletionWithItsEvents() throws IOException {
        Dart dart = new Dart();
        List<Object> events = dart.listen("galviria/native_player_events");
        File file = wav(RuntimeEnvironment.getApplication().getFilesDir(), 600);
        Object id = create(dart, Map.of("url", "file://" + file.getPath()));
        // play is answered at once, and the events arrive as playback proceeds.
        assertTrue(dart.call(CHANNEL, "play", Map.of("playerId", id)).done);
        idleUntil(events, "completed");
        assertTrue(has(events, "playing", true));
        // The duration event in milliseconds matches the 600 ms file.
        assertTrue(has(events, "duration", 600L));
        assertTrue(has(events, "position", null));
        assertTrue(has(events, "completed", true));
        assertEquals(null, dart.call(CHANNEL, "dispose", Map.of("playerId", id)).value);
        // After dispose, the id is no longer known to the plugin.
        assertEquals("unknown_player", dart.call(CHANNEL, "play", Map.of("playerId", id)).code);
    }

    @Test
    public void aKeyedSourcePlaysThroughTheCryptoStream() throws IOException {
        Dart dart = new Dart();
        List<Object> events = dart.listen("galviria/native_player_events");
        File inside = wav(RuntimeEnvironment.getApplication().getFilesDir(), 400);
        // Giving a key sends the file through the crypto stream, and the file lies inside the
        // files folder so it is allowed.
        Object id = create(dart, Map.of("url", "file://" + inside.getPath(), "key", "k"));
        dart.call(CHANNEL, "play", Map.of("playerId", id));
        idleUntil(events, "completed");
        assertTrue(has(events, "completed", true));
    }

    @Test
    public void aMissingFileEndsInAnErrorEvent() {
        Dart dart = new Dart();
        List<Object> events = dart.listen("galviria/native_player_events");
        // The error event arrives without play being called.
        create(dart, Map.of("url", "file:///no/such/file.wav"));
        idleUntil(events, "error");
        assertTrue(has(events, "error", null));
    }

    @Test
    public void serviceControlsReachDartAndNoisyOutputPauses() throws IOException {
        Dart dart = new Dart();
        List<Object> events = dart.listen("galviria/native_player_events");
        Robolectric.buildService(ListenKeepAliveService.class,
            new Intent().setAction(ListenKeepAliveService.ACTION_NEXT)).create().startCommand(0, 1);
        Dart.idle(10);
        assertTrue(has(events, "mediaControl", "next"));
        dart.call(CHANNEL, "listenStart", Map.of("title", "Book", "playing", true, "positionMs", 5));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("Book", started.getStringExtra("title"));
        // The integer 5 sent from Dart arrives as a long extra.
        assertEquals(5L, started.getLongExtra("positionMs", 0));
        dart.call(CHANNEL, "listenStop", null);
        assertEquals(ListenKeepAliveService.class.getName(),
            shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

        File file = wav(RuntimeEnvironment.getApplication().getFilesDir(), 5000);
        Object id = create(dart, Map.of("url", "file://" + file.getPath()));
        dart.call(CHANNEL, "play", Map.of("playerId", id));
        idleUntil(events, "playing");
        // The noisy broadcast pauses the playing player, which is reported as becomingNoisy and a
        // false playWhenReady.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Dart.idle(100);
        assertTrue(has(events, "becomingNoisy", true));
        assertTrue(has(events, "playWhenReady", false));
        assertFalse(dart.activity.getFlutterEngine() == null);

        // Closing the app takes the listening notification away with the players.
        dart.call(CHANNEL, "listenStart", Map.of("title", "Book"));
        dart.controller.destroy();
        assertEquals(ListenKeepAliveService.class.getName(),
            shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
