/*
 * One Runnable type, posted to a Handler, does three jobs chosen by kind. Kind 0 fails a pending
 * engine start with init_timeout, kind 1 reports an audio-focus interruption for text-to-speech,
 * and any other kind applies a player focus change. For kinds 0 and 1, token is a generation
 * number compared with the TtsPlugin's current one, so a job queued for an older session or focus
 * request does nothing. In the player case, token holds the focus-change code itself.
 */
package app.eink;

import android.media.AudioManager;

import logging.LogUtil;
import player.FocusListener;
import player.FocusManager;
import player.PlayerCore;
import player.PlayerSession;

/** Runs a speech timeout, a focus loss or a player focus change, selected by kind. */
public final class DelayedSpeechAction implements Runnable {
	public final Object target;
	public final int token;
	public final int kind;

	/**
	 * The focus-change code travels in token, and target is the FocusListener whose manager gets
	 * updated.
	 */
	public DelayedSpeechAction(FocusListener listener, int token) {
		kind = 2;
		this.target = listener;
		this.token = token;
	}

	public DelayedSpeechAction(int token, TtsPlugin manager, int kind) {
		this.kind = kind;
		this.token = token;
		this.target = manager;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0 -> {
				final TtsPlugin manager = (TtsPlugin) target;
				if (
					token == manager.sessionGeneration &&
					manager.pendingResult != null
				) {
					manager.failPending(
						"init_timeout",
						"朗读引擎启动超时，请打开引擎应用检查配置"
					);
				}
			}
			case 1 -> {
				final TtsPlugin manager = (TtsPlugin) target;
				if (token == manager.focusGeneration) {
					manager.sendInterrupted();
				}
			}
			default -> {
				final FocusManager focusManager = ((FocusListener) target).manager;
				final int focusGain = token;
				switch (focusGain) {
					// On permanent loss, focus is released after the player update. Transient loss
					// and ducking do not release it.
					case AudioManager.AUDIOFOCUS_LOSS -> {
						final PlayerSession session = focusManager.session;
						if (session != null) {
							final PlayerCore player = session.player;
							player.updatePlayback(
								-1,
								player.playRequested(),
								2
							);
						}
						focusManager.releaseFocus();
						focusManager.setFocusState(1);
					}
					case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
						final PlayerSession session = focusManager.session;
						if (session != null) {
							final PlayerCore player = session.player;
							player.updatePlayback(
								0,
								player.playRequested(),
								1
							);
						}
						focusManager.setFocusState(3);
					}
					// Ducking only records the state and leaves playback untouched.
					case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ->
						focusManager.setFocusState(4);
					case AudioManager.AUDIOFOCUS_GAIN -> {
						focusManager.setFocusState(2);
						final PlayerSession session = focusManager.session;
						if (session != null) {
							final PlayerCore player = session.player;
							player.updatePlayback(
								1,
								player.playRequested(),
								1
							);
						}
					}
					default -> LogUtil.logValue(
						focusGain,
						"Unknown focus change type: ",
						"AudioFocusManager"
					);
				}
			}
		}
	}
}
