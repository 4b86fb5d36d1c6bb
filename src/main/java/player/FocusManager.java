package player;

import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * The audio focus of one player session: the focus state (1 lost, 2 held, 3 lost for a while,
 * 4 ducked) and the request to abandon when focus is released.
 */
public final class FocusManager {
    public final AudioManager audioManager;
    public PlayerSession session;
    public AudioFocusRequest request;
    public int focusState;

    public FocusManager(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    public void releaseFocus() {
        if (request != null) {
            audioManager.abandonAudioFocusRequest(request);
        }
        request = null;
    }

    public void setFocusState(int state) {
        focusState = state;
    }
}
