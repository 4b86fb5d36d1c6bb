package app.eink;

import com.galviria.galviria.NativePlayerPlugin;

import handlers.PluginRunnable;

public final class PluginNotifier {
    /**
     * Drops the event silently when no plugin instance exists. Otherwise it is handed to the
     * plugin's handler.
     */
    public static void postEvent(String str) {
        NativePlayerPlugin nativePlayerPlugin = NativePlayerPlugin.instance;
        if (nativePlayerPlugin != null) {
            nativePlayerPlugin.handler.post(new PluginRunnable(nativePlayerPlugin, 11, str));
        }
    }
}
