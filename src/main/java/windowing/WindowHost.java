package windowing;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.eink.WindowLayoutHelper;

/** An activity's window with its root view and system-bar controller. */
public final class WindowHost {
    public final Window window;
    public final View rootView;
    public final WindowInsetsControllerCompat controller;

    public WindowHost(Window window) {
        this.window = window;
        this.rootView = window.getDecorView();
        this.controller = WindowCompat.getInsetsController(window, rootView);
    }

    /** Sets the display cutout mode from API 28 on; null leaves the mode as it is. */
    public void setCutoutMode(Integer mode) {
        if (mode == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        final WindowManager.LayoutParams attributes = window.getAttributes();
        WindowLayoutHelper.setLayoutInDisplayCutoutMode(attributes, mode);
        window.setAttributes(attributes);
    }
}
