/*
 * Reacts to the audio-becoming-noisy broadcast by pausing every player in the plugin's map, then
 * posting follow-up work to the plugin's handler. Other broadcasts are ignored.
 */
package app.eink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import handlers.PluginRunnable;

import com.galviria.galviria.NativePlayerPlugin;

public final class NoisyAudioReceiver extends BroadcastReceiver {
    public final NativePlayerPlugin plugin;

    public NoisyAudioReceiver(NativePlayerPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A null intent has no action, so it fails the match and nothing happens.
        if ("android.media.AUDIO_BECOMING_NOISY".equals(intent != null ? intent.getAction() : null)) {
            for (PlayerInstance playerInstance : plugin.players.values()) {
                // Each player is paused in its own try, so one failing player does not keep the
                // rest playing. Only the exception's class name is logged.
                try {
                    playerInstance.player.setPlayWhenReady(false);
                } catch (Throwable th) {
                    Log.w("NativePlayerPlugin", "pause on becoming noisy failed: " + th.getClass().getSimpleName());
                }
            }
            // Posted once, after the loop, as action code 9 with no argument.
            plugin.handler.post(new PluginRunnable(plugin, 9, null));
        }
    }
}
