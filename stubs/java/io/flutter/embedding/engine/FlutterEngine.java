// Stand-in for the Flutter embedding (not served): no Dart VM or renderer; it holds the messenger,
// the texture table and the plugins, and attaches them to the engine and the activity.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {
    public final FlutterShellArgs shellArgs;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private final Plugins plugins = new Plugins();
    private ActivityPluginBinding activityBinding;

    public FlutterEngine(Context context, FlutterShellArgs shellArgs) {
        this.shellArgs = shellArgs;
        this.pluginBinding = new FlutterPlugin.FlutterPluginBinding(
            context.getApplicationContext(), dartExecutor.getBinaryMessenger(), new TextureRegistry.Textures());
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public Plugins getPlugins() {
        return plugins;
    }

    public ActivityPluginBinding getActivityBinding() {
        return activityBinding;
    }

    public void attachToActivity(Activity activity) {
        activityBinding = new ActivityPluginBinding(activity);
        for (FlutterPlugin plugin : plugins.list) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }
    }

    public void detachFromActivity() {
        for (FlutterPlugin plugin : plugins.list) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
        activityBinding = null;
    }

    /**
     * Plugins here are only detached from the engine; the embedding's destroy also detaches them
     * from the activity first.
     */
    public void destroy() {
        for (FlutterPlugin plugin : plugins.list) {
            plugin.onDetachedFromEngine(pluginBinding);
        }
        plugins.list.clear();
    }

    public static class DartExecutor {
        private final BinaryMessenger messenger = new BinaryMessenger();

        public BinaryMessenger getBinaryMessenger() {
            return messenger;
        }
    }

    public final class Plugins {
        final List<FlutterPlugin> list = new ArrayList<>();

        /**
         * Adding a plugin twice keeps both here, while the embedding logs and skips a plugin whose
         * class is already registered.
         */
        public void add(FlutterPlugin plugin) {
            list.add(plugin);
            plugin.onAttachedToEngine(pluginBinding);
            if (activityBinding != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }

        public List<FlutterPlugin> all() {
            return new ArrayList<>(list);
        }
    }
}
