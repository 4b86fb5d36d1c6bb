/*
 * Static entry point that posts an action string to the live plugin's handler as action code 11.
 * When no plugin instance exists, the action is dropped.
 */
package app.eink;

import com.galviria.galviria.NativePlayerPlugin;

import handlers.PluginRunnable;

public final class PluginNotifier {
    public static void postEvent(String action) {
        NativePlayerPlugin plugin = NativePlayerPlugin.instance;
        if (plugin != null) {
            plugin.handler.post(new PluginRunnable(plugin, 11, action));
        }
    }
}
