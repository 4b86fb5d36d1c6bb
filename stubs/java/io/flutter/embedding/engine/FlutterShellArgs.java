// Stand-in for the Flutter embedding (not served): the engine's command-line switches.
package io.flutter.embedding.engine;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FlutterShellArgs {
    private final List<String> args;

    public FlutterShellArgs(String[] args) {
        this.args = new ArrayList<>(Arrays.asList(args));
    }

    /** Reads the renderer switches from the launch intent's extras. */
    public static FlutterShellArgs fromIntent(Intent intent) {
        // Only these two extras become switches here; the embedding's fromIntent reads many more.
        List<String> args = new ArrayList<>();
        if (intent.hasExtra("enable-impeller")) {
            args.add("--enable-impeller=" + intent.getBooleanExtra("enable-impeller", false));
        }
        if (intent.hasExtra("impeller-backend")) {
            args.add("--impeller-backend=" + intent.getStringExtra("impeller-backend"));
        }
        return new FlutterShellArgs(args.toArray(new String[0]));
    }

    public void add(String arg) {
        args.add(arg);
    }

    public void remove(String arg) {
        args.remove(arg);
    }

    public String[] toArray() {
        return args.toArray(new String[0]);
    }
}
