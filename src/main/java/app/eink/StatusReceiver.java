/*
 * Broadcast receiver that calls the plugin's emitStatus for every intent it receives, ignoring the
 * context and the intent's action and extras.
 */
package app.eink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galviria.galviria.ReaderDevicePlugin;

public final class StatusReceiver extends BroadcastReceiver {
    public final ReaderDevicePlugin plugin;

    public StatusReceiver(ReaderDevicePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final void onReceive(Context ignored, Intent intent) {
        plugin.emitStatus();
    }
}
