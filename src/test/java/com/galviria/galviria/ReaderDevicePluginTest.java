/*
 * Checks the reader-device channel: window brightness held by a named owner, immersive mode with
 * the system bars and display cutout mode, and battery status events. Brightness calls carry an
 * owner id and immersive calls a key; only the owner that opened brightness may update it, and
 * turning immersive off with the same key restores the earlier state. Battery events flow only
 * while a listener is attached.
 */
package com.galviria.galviria;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.BatteryManager;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderDevicePluginTest {
    static final String CHANNEL = "galviria/reader_device";

    @Test
    public void brightnessBelongsToItsOwnerAndIsRestoredOnClose() {
        Dart dart = new Dart();
        // The window's value before any call, which suspend and close must both bring back.
        float original = dart.activity.getWindow().getAttributes().screenBrightness;
        dart.call(CHANNEL, "brightnessOpen", Map.of("id", "reader", "value", 0.3));
        assertEquals(0.3f, dart.activity.getWindow().getAttributes().screenBrightness, 0.001f);
        // The owner that opened brightness may update it.
        assertEquals(true, dart.call(CHANNEL, "brightnessUpdate", Map.of("id", "reader", "value", 0.6)).value);
        // Another id is refused with false and leaves the value at 0.6.
        assertEquals(false, dart.call(CHANNEL, "brightnessUpdate", Map.of("id", "other", "value", 0.1)).value);
        assertEquals(0.6f, dart.activity.getWindow().getAttributes().screenBrightness, 0.001f);
        // Suspending puts the original value back.
        dart.call(CHANNEL, "brightnessSuspend", Map.of("id", "reader"));
        assertEquals(original, dart.activity.getWindow().getAttributes().screenBrightness, 0.001f);
        dart.call(CHANNEL, "brightnessOpen", Map.of("id", "reader", "value", 0.2));
        // Closing after a fresh open at 0.2 also restores the original.
        dart.call(CHANNEL, "brightnessClose", Map.of("id", "reader"));
        assertEquals(original, dart.activity.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void immersiveModeHidesTheBarsAndRestoresTheirBehaviour() {
        Dart dart = new Dart();
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(
            dart.activity.getWindow(), dart.activity.getWindow().getDecorView());
        // Saved so the behaviour from before immersive mode can be compared after it ends.
        int behaviour = bars.getSystemBarsBehavior();
        dart.call(CHANNEL, "setImmersive", Map.of("key", "book", "enabled", true));
        // Immersive mode lets swiped bars appear for a while and draws into the cutout.
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
            dart.activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        dart.call(CHANNEL, "setImmersive", Map.of("key", "book", "enabled", false));
        // Turning it off with the same key brings back the earlier behaviour and the default
        // cutout mode.
        assertEquals(behaviour, bars.getSystemBarsBehavior());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT,
            dart.activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void batteryBroadcastsReachTheListener() {
        Dart dart = new Dart();
        List<Object> events = dart.listen("galviria/reader_device_events");
        // A level of 40 on a scale of 100 while charging is reported in the last event as battery
        // 40 and charging true.
        dart.activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        Dart.idle(10);
        assertEquals(Map.of("type", "status", "battery", 40, "charging", true), events.get(events.size() - 1));
        int count = events.size();
        // After the listener cancels, a further battery broadcast adds no event.
        dart.messenger.cancel("galviria/reader_device_events", null);
        dart.activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        Dart.idle(10);
        assertEquals(count, events.size());
    }
}
