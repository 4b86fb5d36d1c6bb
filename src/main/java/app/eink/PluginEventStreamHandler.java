/*
 * Connects the Flutter event channel's lifecycle to the plugin's shared eventSink field. onListen
 * stores the sink and onCancel clears it, so code that emits events must check for null first.
 */
package app.eink;

import com.galviria.galviria.NativePlayerPlugin;

import io.flutter.plugin.common.EventChannel;

public final class PluginEventStreamHandler implements EventChannel.StreamHandler {
    public final NativePlayerPlugin plugin;

    public PluginEventStreamHandler(NativePlayerPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final void onCancel(Object arguments) {
        this.plugin.eventSink = null;
    }

    @Override
    public final void onListen(Object arguments, EventChannel.EventSink eventSink) {
        this.plugin.eventSink = eventSink;
    }
}
