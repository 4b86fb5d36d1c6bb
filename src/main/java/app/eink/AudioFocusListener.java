package app.eink;

import android.media.AudioManager;

/** Posts every focus change other than a gain to the main thread for the given focus request. */
public final class AudioFocusListener
	implements AudioManager.OnAudioFocusChangeListener {
	public final TtsPlugin manager;
	public final int token;

	public AudioFocusListener(TtsPlugin manager, int token) {
		this.manager = manager;
		this.token = token;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Only non-gain changes are forwarded. The kind 1 action reports an interruption only
		// while the token still equals focusGeneration.
		if (focusChange != AudioManager.AUDIOFOCUS_GAIN) {
			manager.mainHandler.post(
				new DelayedSpeechAction(token, manager, 1)
			);
		}
	}
}
