/*
 * Checks the activity's start-up wiring and two behaviours. The first test checks the exact order
 * of the attached Flutter plugins, a handler on each channel, and volume keys turning into page
 * steps on a Dart channel once enabled. The second checks the Flutter shell arguments chosen from
 * the device's hardware and board names.
 */
package com.galviria.galviria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import eink.BookmarkPlugin;
import eink.FontPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithEveryPluginAttachedAndVolumeKeysPagingOncePerPress() {
        Dart dart = new Dart();
        List<Class<?>> kinds = new ArrayList<>();
        for (FlutterPlugin plugin : dart.activity.getFlutterEngine().getPlugins().all()) {
            kinds.add(plugin.getClass());
        }
        // List equality checks order as well as membership, so reordering the registration breaks
        // this test.
        assertEquals(List.of(NativePlayerPlugin.class, ReaderDevicePlugin.class, app.eink.TtsPlugin.class,
            app.eink.LocalBooksPlugin.class, app.eink.LibraryBackupPlugin.class, FontPlugin.class,
            BookmarkPlugin.class, app.eink.EinkRefreshPlugin.class), kinds);
        for (String channel : new String[] {"galviria/native_player", "galviria/reader_device", "galviria/system_tts",
            "galviria/local_books", "galviria/library_backup", "galviria/eink-refresh"}) {
            assertTrue(channel, dart.messenger.hasHandler(channel));
        }

        List<Object> steps = new ArrayList<>();
        // The Dart side records the step argument of each call the activity sends on the
        // volume-key channel.
        dart.messenger.setDartHandler("galviria/volume-key", (call, result) -> steps.add(call.arguments));
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        // Disabled: the key is left to the system.
        dart.activity.dispatchKeyEvent(down);
        // Enabling is acknowledged through the reply.
        assertTrue(dart.call("galviria/volume-key", "setEnabled", true).done);
        // Once enabled, the down press is consumed and sends one step.
        assertTrue(dart.activity.dispatchKeyEvent(down));
        // A repeat of the held key is consumed without a second step.
        assertTrue(dart.activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, 1, 1)));
        // Releasing the key is also consumed, with no step of its own.
        assertTrue(dart.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertTrue(dart.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // Volume down sent 1 and volume up sent -1, one step per press.
        assertEquals(List.of(1, -1), steps);
        assertTrue(dart.call("galviria/volume-key", "other", null).notImplemented);
    }

    @Test
    public void impellerIsSwitchedOffOnlyForMatchingChips() {
        Intent intent = new Intent().putExtra("enable-impeller", true).putExtra("impeller-backend", "vulkan");
        ShadowBuild.setHardware("mt6895z_a");
        // get only builds the activity, and the later asserts show that the shell arguments follow
        // the Build values set before each call.
        MainActivity matching = Robolectric.buildActivity(MainActivity.class, intent).get();
        // With this hardware value, the intent's impeller extras are replaced by one argument that
        // turns impeller off.
        assertArrayEquals(new String[] {"--enable-impeller=false"}, matching.getFlutterShellArgs().toArray());

        ShadowBuild.setHardware("qcom");
        ShadowBuild.setBoard("MediaTek Dimensity-8100 Max");
        // A board name with this text also turns impeller off, even though the hardware value no
        // longer matches.
        assertArrayEquals(new String[] {"--enable-impeller=false"}, matching.getFlutterShellArgs().toArray());

        ShadowBuild.setBoard("dimensity8200");
        // With neither value matching, both intent extras pass through as shell arguments.
        assertArrayEquals(new String[] {"--enable-impeller=true", "--impeller-backend=vulkan"},
            matching.getFlutterShellArgs().toArray());
    }
}
