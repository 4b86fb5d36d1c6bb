/*
 * Switches a hosted window into immersive mode and back. applyImmersiveFlags needs a session key
 * and a window. It snapshots the bar state into savedState on its first call only, then hides the
 * bars. restoreWindowFlags replays that snapshot and clears it, so a later apply takes a fresh
 * snapshot.
 */
package app.eink;

import android.os.Build;
import android.view.WindowManager;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import windowing.WindowHost;

public final class ImmersiveWindowController {
    public WindowHost window;
    public String sessionKey;
    public DisplayState savedState;

    // Saves the current bar state once, then hides the system bars.
    public final void applyImmersiveFlags() {
        if (sessionKey == null) return;
        WindowHost win = window;
        if (win == null) return;
        WindowInsetsControllerCompat controller = win.controller;
        // Repeated applies keep the first snapshot, so restore returns to the state from before
        // immersive mode and not to an already-hidden state.
        if (savedState == null) {
            WindowInsetsCompat insetsCompat = ViewCompat.getRootWindowInsets(win.rootView);
            int[] typeFlags = new int[]{WindowInsetsCompat.Type.statusBars(),
                    WindowInsetsCompat.Type.navigationBars(), WindowInsetsCompat.Type.captionBar()};
            int visibleTypes = 0;
            for (int flag : typeFlags) {
                // When root insets are unavailable, all three types are recorded as visible.
                if (insetsCompat == null || insetsCompat.isVisible(flag)) {
                    visibleTypes |= flag;
                }
            }
            int windowBehavior = controller.getSystemBarsBehavior();
            // Cutout mode is read only on API 28 and above; older versions store null.
            Integer cutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? Integer.valueOf(win.window.getAttributes().layoutInDisplayCutoutMode)
                    : null;
            savedState = new DisplayState(visibleTypes, windowBehavior, cutoutMode);
        }
        // API 30+ gets ALWAYS, API 28-29 gets SHORT_EDGES, and older versions pass null.
        Integer cutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? Integer.valueOf(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS)
                : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES : null);
        win.setCutoutMode(cutoutMode);
        // Hidden bars can still be brought back briefly with a swipe.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(519);
    }

    // Puts back the state saved by applyImmersiveFlags and forgets it.
    public final void restoreWindowFlags() {
        DisplayState saved = savedState;
        if (saved != null) {
            WindowHost win = window;
            if (win != null) {
                win.setCutoutMode(saved.cutoutMode);
                WindowInsetsControllerCompat controller = win.controller;
                controller.setSystemBarsBehavior(saved.behavior);
                controller.show(saved.visibleTypes);
                // Hides again whatever part of the mask hidden on entry (519 equals 0x207) was not
                // visible in the snapshot.
                controller.hide(0x207 & ~saved.visibleTypes);
            }
        }
        // Cleared even when no window is attached, so the next apply takes a new snapshot.
        savedState = null;
    }
}
