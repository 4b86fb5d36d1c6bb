/*
 * Finishes a text-to-speech start on the main thread once SpeechInitListener posts the engine's
 * init status. It acts only while token equals the manager's sessionGeneration and a reply is
 * pending, so a late init from an older session does nothing. On success it configures the engine,
 * marks the manager ready, cancels the timeout and replies with the engine's maximum input length.
 */
package app.eink;

import android.speech.tts.TextToSpeech;

import io.flutter.plugin.common.MethodChannel;

import java.util.Locale;

public final class SpeechInitAction implements Runnable {
	public final int token;
	public final TtsPlugin manager;
	public final int status;
	public final float rate;

	public SpeechInitAction(
		int token,
		TtsPlugin manager,
		int status,
		float rate
	) {
		this.token = token;
		this.manager = manager;
		this.status = status;
		this.rate = rate;
	}

	@Override
	public void run() {
		if (
			token != manager.sessionGeneration ||
			manager.pendingResult == null
		) {
			return;
		}
		final TextToSpeech engine = manager.tts;
		try {
			if (status != TextToSpeech.SUCCESS || engine == null) {
				manager.failPending(
					"init_failed",
					"朗读引擎启动失败，请检查引擎配置"
				);
				return;
			}

			// setLanguage returns a value below LANG_AVAILABLE when the language is missing or not
			// supported.
			if (engine.setLanguage(Locale.SIMPLIFIED_CHINESE) <
					TextToSpeech.LANG_AVAILABLE) {
				manager.failPending(
					"language_missing",
					"引擎未提供中文语音，请在引擎中配置中文音色"
				);
				return;
			}

			engine.setAudioAttributes(manager.audioAttributes);
			engine.setSpeechRate(rate);
			// The progress listener carries the same token, tying its callbacks to this session.
			engine.setOnUtteranceProgressListener(
				new TtsProgressListener(manager, token)
			);

			manager.ready = true;
			if (manager.timeoutTask != null) {
				manager.mainHandler.removeCallbacks(manager.timeoutTask);
			}
			manager.timeoutTask = null;
			final MethodChannel.Result result = manager.pendingResult;
			manager.pendingResult = null;
			if (result != null) {
				result.success(TextToSpeech.getMaxSpeechInputLength());
			}
		} catch (Exception error) {
			manager.failPending(
				"init_failed",
				"朗读引擎配置失败，请检查中文音色"
			);
		}
	}
}
