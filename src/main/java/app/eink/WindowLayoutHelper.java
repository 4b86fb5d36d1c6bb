package app.eink;

import android.view.WindowManager;

/**
 * Sets the display cutout mode of window layout parameters.
 */
public abstract class WindowLayoutHelper {
  /**
   * The layoutInDisplayCutoutMode field exists only from API 28, so callers must check the level
   * first.
   */
  public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams lp, int mode) {
    lp.layoutInDisplayCutoutMode = mode;
  }
}
