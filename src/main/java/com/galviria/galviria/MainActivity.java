/*
 * Hosts the Flutter UI and adds native behaviour around it. FlutterActivity asks
 * getFlutterShellArgs for engine flags before the engine starts. configureFlutterEngine then
 * registers eight plugins and opens the volume-key channel. Dart switches volume-key interception
 * on or off through that channel by writing volumeKeyEnabled, and dispatchKeyEvent reads that flag
 * and sends page steps back over the same channel.
 */
package com.galviria.galviria;

import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterShellArgs;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Locale;

import eink.BookmarkPlugin;
import app.eink.EinkRefreshPlugin;
import eink.FontPlugin;
import app.eink.LibraryBackupPlugin;
import app.eink.LocalBooksPlugin;
import app.eink.SocPatterns;
import app.eink.TtsPlugin;

import kotlin.jvm.internal.Intrinsics;

public final class MainActivity extends FlutterActivity {

    /**
     * Null until configureFlutterEngine runs; it both receives setEnabled calls and sends
     * volumeKey calls.
     */
    private MethodChannel volumeChannel;
    /**
     * Off by default, so volume keys keep their system behaviour until Dart turns interception on.
     */
    private boolean volumeKeyEnabled = false;

    // Disables Impeller (falling back to Skia/OpenGL ES) when the hardware, board or SoC model matches a known pattern.
    @NonNull
    @Override
    public FlutterShellArgs getFlutterShellArgs() {
        final FlutterShellArgs args = super.getFlutterShellArgs();
        // Build.SOC_MODEL exists only from API 31 (S); on earlier releases only the hardware and
        // board names can identify the chip.
        final String socModel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.SOC_MODEL : "";
        final List<String> signals = Arrays.asList(new String[] {Build.HARDWARE, Build.BOARD, socModel});
        for (String signal : signals) {
            final String lowered = signal.toLowerCase(Locale.ROOT);
            final StringBuilder builder = new StringBuilder();
            // Keeps only the letters and digits of the lowercased value, so case and separators do
            // not matter: "MT-6895" becomes "mt6895" before matching.
            for (int i = 0; i < lowered.length(); i++) {
                final char c = lowered.charAt(i);
                if (Character.isLetterOrDigit(c)) {
                    builder.append(c);
                }
            }
            final String socSignal = builder.toString();
            if (!SocPatterns.mt6895Pattern.matches(socSignal) && !SocPatterns.dimensity8100Pattern.matches(socSignal)) {
                continue;
            }
            // Loops over a snapshot array so args can be removed inside the loop. It drops every
            // existing Impeller enable or backend flag, so the false setting appended below is the
            // only Impeller flag left.
            final String[] existingArgs = args.toArray();
            for (String arg : existingArgs) {
                if (Intrinsics.areEqual(arg, "--enable-impeller")
                        || arg.startsWith("--enable-impeller=")
                        || arg.startsWith("--impeller-backend=")) {
                    args.remove(arg);
                }
            }
            args.add("--enable-impeller=false");
            Log.i("FqRenderer", "policy=skia-opengles reason=mt6895-or-dimensity8100");
            // Returns on the first matching signal, so the flag is added at most once.
            return args;
        }
        return args;
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine engine) {
        super.configureFlutterEngine(engine);
        engine.getPlugins().add(new NativePlayerPlugin());
        engine.getPlugins().add(new ReaderDevicePlugin());
        engine.getPlugins().add(new TtsPlugin());
        engine.getPlugins().add(new LocalBooksPlugin());
        engine.getPlugins().add(new LibraryBackupPlugin());
        engine.getPlugins().add(new FontPlugin());
        engine.getPlugins().add(new BookmarkPlugin());
        engine.getPlugins().add(new EinkRefreshPlugin());
        // The channel name must match the one used on the Dart side.
        volumeChannel = new MethodChannel(
            engine.getDartExecutor().getBinaryMessenger(),
            "galviria/volume-key"
        );
        volumeChannel.setMethodCallHandler(this::handleVolumeCall);
    }

    private void handleVolumeCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if (Intrinsics.areEqual(call.method, "setEnabled")) {
            // A missing or non-Boolean argument counts as disabled: a string "true" gives null,
            // and Boolean.TRUE.equals(null) is false.
            final Boolean enabled = call.arguments instanceof Boolean
                ? (Boolean) call.arguments
                : null;
            volumeKeyEnabled = Boolean.TRUE.equals(enabled);
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    // While enabled, volume keys are consumed and forwarded to Flutter as page steps (down = +1, up = -1).
    @Override
    public boolean dispatchKeyEvent(@Nullable KeyEvent event) {
        if (volumeKeyEnabled && event != null) {
            final int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                // Only the first press sends a step. Auto-repeats and the key-up still reach
                // return true, so holding the key sends one step and the system volume never
                // changes.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    final int offset = keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ? 1 : -1;
                    if (volumeChannel != null) {
                        volumeChannel.invokeMethod("volumeKey", offset);
                    }
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
