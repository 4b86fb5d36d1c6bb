/*
 * Hands the engine's init status to the main thread, where SpeechInitAction checks the session
 * token and applies the stored speech rate.
 */
package app.eink;

import android.speech.tts.TextToSpeech;

/** Forwards speech-engine initialization to the main thread. */
public final class SpeechInitListener implements TextToSpeech.OnInitListener {
	public final TtsPlugin manager;
	public final int token;
	public final float rate;

	public SpeechInitListener(TtsPlugin manager, int token, float rate) {
		this.manager = manager;
		this.token = token;
		this.rate = rate;
	}

	@Override
	public void onInit(int status) {
		manager.mainHandler.post(
			new SpeechInitAction(token, manager, status, rate)
		);
	}
}
