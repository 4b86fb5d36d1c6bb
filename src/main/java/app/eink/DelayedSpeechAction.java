package app.eink;

/**
 * Runs a speech timeout or a speech focus loss, selected by kind. The player's own focus changes
 * are left to ExoPlayer, which handles audio focus itself, so there is no player kind here.
 */
public final class DelayedSpeechAction implements Runnable {
	/**
	 * Kind 0 is a speech init timeout and kind 1 is a speech focus loss, both targeting TtsPlugin.
	 */
	public final Object target;
	public final int token;
	public final int kind;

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
				// A timeout firing after init finished, or after a newer session started, does
				// nothing.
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
		}
	}
}
