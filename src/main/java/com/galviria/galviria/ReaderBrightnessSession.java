/*
 * Keeps one owner's requested brightness and the window brightness read before the first override.
 * apply writes the request only while an owner is set, not suspended and a window is attached.
 * restore writes the captured value back. Calls made with another owner's id are ignored.
 */
package com.galviria.galviria;

import android.view.Window;
import android.view.WindowManager;

import kotlin.jvm.internal.Intrinsics;
import windowing.WindowHost;

// Overrides the window brightness for one owner at a time and restores the original value afterwards.
public final class ReaderBrightnessSession {
    private WindowHost window;
    private String owner;
    private float value = -1f;
    private Float original;
    private boolean suspended;

    /**
     * Replaces any current owner without restoring and keeps original, so later restores still
     * return to the brightness from before the override.
     */
    public void open(String id, float value) {
        owner = id;
        this.value = value;
        suspended = false;
        apply();
    }

    public boolean update(String id, float value) {
        if (!Intrinsics.areEqual(owner, id)) {
            return false;
        }
        this.value = value;
        apply();
        return true;
    }

    public void suspend(String id) {
        if (!Intrinsics.areEqual(owner, id)) {
            return;
        }
        // Only open clears this flag; an update while suspended stores the value without writing
        // it.
        suspended = true;
        restore();
    }

    public void close(String id) {
        if (!Intrinsics.areEqual(owner, id)) {
            return;
        }
        restore();
        owner = null;
        original = null;
    }

    public void attach(WindowHost nextWindow) {
        // Restores the old window and clears original, so the new window's own brightness is
        // captured.
        detach();
        window = nextWindow;
        apply();
    }

    public void detach() {
        restore();
        window = null;
        original = null;
    }

    public void clear() {
        restore();
        owner = null;
        original = null;
    }

    private void apply() {
        final WindowHost activeWindow = window;
        if (owner == null || suspended || activeWindow == null) {
            return;
        }
        final Window platformWindow = activeWindow.window;
        // Captured once, so repeated applies do not record the override itself as the original.
        if (original == null) {
            original = platformWindow.getAttributes().screenBrightness;
        }
        final WindowManager.LayoutParams attributes = platformWindow.getAttributes();
        attributes.screenBrightness = value;
        platformWindow.setAttributes(attributes);
    }

    private void restore() {
        final Float restoredValue = original;
        if (restoredValue != null && window != null) {
            final Window platformWindow = window.window;
            final WindowManager.LayoutParams attributes = platformWindow.getAttributes();
            attributes.screenBrightness = restoredValue;
            platformWindow.setAttributes(attributes);
        }
    }
}
