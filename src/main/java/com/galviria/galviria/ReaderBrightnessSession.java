package com.galviria.galviria;

import android.view.Window;
import android.view.WindowManager;

import eink.EinkWindow;
import host.WindowHost;
import lang.Checks;

// Overrides the window brightness for one owner at a time and restores the original value afterwards.
public final class ReaderBrightnessSession {
    private EinkWindow window;
    private String owner;
    private float value = -1f;
    private Float original;
    private boolean suspended;

    /**
     * A new owner replaces the old one without a restore. A brightness captured earlier is kept,
     * so the later restore goes back to the value from before the first override.
     */
    public void open(String id, float value) {
        owner = id;
        this.value = value;
        suspended = false;
        apply();
    }

    public boolean update(String id, float value) {
        // Callers that are not the current owner are ignored and get false.
        if (!Checks.areEqual(owner, id)) {
            return false;
        }
        this.value = value;
        apply();
        return true;
    }

    public void suspend(String id) {
        if (!Checks.areEqual(owner, id)) {
            return;
        }
        // This stays suspended until the next open. An update in between only records the value.
        suspended = true;
        restore();
    }

    public void close(String id) {
        if (!Checks.areEqual(owner, id)) {
            return;
        }
        restore();
        owner = null;
        original = null;
    }

    public void attach(EinkWindow nextWindow) {
        // The previous window gets its brightness back before the new one is overridden.
        detach();
        window = nextWindow;
        apply();
    }

    public void detach() {
        restore();
        window = null;
        // Clearing this lets the next window capture its own original brightness.
        original = null;
    }

    public void clear() {
        restore();
        owner = null;
        original = null;
    }

    private void apply() {
        final EinkWindow activeWindow = window;
        if (owner == null || suspended || activeWindow == null) {
            return;
        }
        final Window platformWindow = (Window) ((WindowHost) activeWindow).platformWindow;
        // The original is captured only once, so later applies never record the override as the
        // original.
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
            final Window platformWindow = (Window) ((WindowHost) window).platformWindow;
            final WindowManager.LayoutParams attributes = platformWindow.getAttributes();
            attributes.screenBrightness = restoredValue;
            platformWindow.setAttributes(attributes);
        }
    }
}
