/*
 * Dart's brightness calls go to one ReaderBrightnessSession, keyed by the id argument. That
 * session is attached to a WindowHost over the activity's window while an activity is bound, and
 * detached when the activity goes. setImmersive gives the immersive controller its key and the
 * current window before applying flags. Battery status flows only while Dart listens: onListen
 * registers the status receiver and sends a first status, and onCancel unregisters it.
 */
package com.galviria.galviria;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.eink.ImmersiveWindowController;
import app.eink.StatusReceiver;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.Locale;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.FilesKt;

import windowing.WindowHost;

/**
 * The reader's device controls on "galviria/reader_device": window brightness per owner, immersive
 * mode, and the battery status on "galviria/reader_device_events" while Dart listens.
 */
public final class ReaderDevicePlugin implements
    FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    public final ReaderBrightnessSession brightness = new ReaderBrightnessSession();
    public final ImmersiveWindowController immersive = new ImmersiveWindowController();
    public final StatusReceiver statusReceiver = new StatusReceiver(this);
    public Context context;
    public MethodChannel channel;
    public EventChannel events;
    public EventChannel.EventSink eventSink;
    /**
     * This is null while no activity is attached; setImmersive then hands the controller a null
     * window.
     */
    public WindowHost windowHost;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), "galviria/reader_device");
        channel.setMethodCallHandler(this);
        events = new EventChannel(binding.getBinaryMessenger(), "galviria/reader_device_events");
        events.setStreamHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Brightness is cleared and the battery receiver unregistered before the channels are
        // dropped.
        brightness.clear();
        onCancel(null);
        channel.setMethodCallHandler(null);
        events.setStreamHandler(null);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        windowHost = new WindowHost(binding.getActivity().getWindow());
        brightness.attach(windowHost);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A config change is handled as a full detach followed by
        // onReattachedToActivityForConfigChanges, which attaches to the new activity's window.
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        brightness.detach();
        windowHost = null;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // id and value are read for every method, but value is used only by brightnessOpen and
        // brightnessUpdate.
        String id = call.argument("id");
        Number value = call.argument("value");
        switch (call.method) {
            case "brightnessOpen":
                brightness.open(id, value.floatValue());
                result.success(null);
                break;
            case "brightnessUpdate":
                // Whatever update returns becomes the reply to Dart.
                result.success(brightness.update(id, value.floatValue()));
                break;
            case "brightnessSuspend":
                brightness.suspend(id);
                result.success(null);
                break;
            case "brightnessClose":
                brightness.close(id);
                result.success(null);
                break;
            case "setImmersive":
                if (Boolean.TRUE.equals(call.argument("enabled"))) {
                    // Key and window are set before applyImmersiveFlags runs. When disabling, the
                    // flags are restored before the key is cleared.
                    immersive.sessionKey = call.argument("key");
                    immersive.window = windowHost;
                    immersive.applyImmersiveFlags();
                } else {
                    immersive.restoreWindowFlags();
                    immersive.sessionKey = null;
                }
                result.success(null);
                break;
            default:
                result.notImplemented();
        }
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink sink) {
        // A null sink means the receiver isn't registered, so a repeat onListen doesn't register
        // it twice and only replaces the sink.
        if (eventSink == null) {
            ContextCompat.registerReceiver(context, statusReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        eventSink = sink;
        // A status is sent at once, so Dart need not wait for the next battery broadcast.
        emitStatus();
    }

    @Override
    public void onCancel(Object arguments) {
        // The receiver is unregistered only when registered, so a cancel with no listener, as from
        // onDetachedFromEngine, does not throw.
        if (eventSink != null) {
            context.unregisterReceiver(statusReceiver);
        }
        eventSink = null;
    }

    /** Sends the battery percent (null when unknown) and whether it charges. */
    public final void emitStatus() {
        EventChannel.EventSink sink = eventSink;
        if (sink == null) {
            return;
        }
        // With a null receiver nothing is registered; the call only returns the last sticky
        // ACTION_BATTERY_CHANGED intent, or null.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int status = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // The percent uses integer division, so level 45 of scale 50 gives 90. A missing level or
        // a scale of 0 gives null. A FULL status counts as charging too.
        sink.success(MapsKt.mapOf(
            new Pair("type", "status"),
            new Pair("battery", level >= 0 && scale > 0 ? Integer.valueOf(level * 100 / scale) : null),
            new Pair("charging", status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL)));
    }

    /** The file's path relative to the folder. */
    public static Object relativePath(File folder, File file) {
        // For example, folder /data/books and file /data/books/a/b.epub give a/b.epub.
        return FilesKt.toRelativeString(file, folder);
    }

    /** The byte as an unsigned int. */
    public static Object unsignedByte(Byte value) {
        // Masking keeps the low eight bits as 0 to 255, so -1 gives 255.
        return value & 0xFF;
    }

    /** The byte as two lowercase hex digits. */
    public static Object hexByte(Byte value) {
        // Locale.ROOT keeps the digits ASCII; -1 gives ff and 10 gives 0a.
        return String.format(Locale.ROOT, "%02x", value & 0xFF);
    }
}
