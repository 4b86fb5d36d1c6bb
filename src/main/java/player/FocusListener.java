package player;

import android.media.AudioManager;
import android.os.Handler;

import app.eink.DelayedSpeechAction;

/** Hands each audio-focus change of a player session to the main thread, to its FocusManager. */
public final class FocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final FocusManager manager;
    public final Handler handler;

    public FocusListener(FocusManager manager, Handler handler) {
        this.manager = manager;
        this.handler = handler;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        handler.post(new DelayedSpeechAction(this, focusChange));
    }
}
