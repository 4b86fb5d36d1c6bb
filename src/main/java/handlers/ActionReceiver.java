/*
 * Receives broadcasts and acts by kind, with target as the object acted on. Every other kind, and
 * every intent without the noisy-output action, is ignored.
 */
package handlers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import app.eink.TtsPlugin;

/** Kind 1 is TtsPlugin's noisy-output receiver: speech stops as soon as output becomes noisy. */
public final class ActionReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object target;

    public ActionReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // target is cast only here, so a receiver of kind 1 must be built with a TtsPlugin.
        if (kind == 1 && intent != null && AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            ((TtsPlugin) target).sendInterrupted();
        }
    }
}
