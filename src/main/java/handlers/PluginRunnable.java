package handlers;

import com.galviria.galviria.NativePlayerPlugin;

/**
 * Runs on the player plugin's handler. Kind 11 sends a media-control event with its action
 * ("stop", "playPause", "next", "prev"); kind 9 tells Dart that audio output became noisy.
 */
public final class PluginRunnable implements Runnable {
    public final NativePlayerPlugin plugin;
    public final int kind;
    public final String action;

    public PluginRunnable(NativePlayerPlugin plugin, int kind, String action) {
        this.plugin = plugin;
        this.kind = kind;
        this.action = action;
    }

    @Override
    public void run() {
        if (kind == 11) {
            NativePlayerPlugin.sendText(plugin, NativePlayerPlugin.NO_PLAYER, "mediaControl", action);
        } else {
            NativePlayerPlugin.sendValue(plugin, NativePlayerPlugin.NO_PLAYER, "becomingNoisy", Boolean.TRUE);
        }
    }
}
