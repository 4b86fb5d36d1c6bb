/*
 * Forwards a token, text and payload to NativePlayerPlugin on whatever thread runs it. Kind 0
 * calls sendValue with the payload as it is.
 */
package app.eink;

import com.galviria.galviria.NativePlayerPlugin;

public final class NativePlayerAction implements Runnable {
	public final NativePlayerPlugin plugin;
	public final int kind;
	public final int token;
	public final String text;
	public final Object payload;

	public NativePlayerAction(
		NativePlayerPlugin plugin,
		int token,
		String text,
		Object payload,
		int kind
	) {
		this.kind = kind;
		this.plugin = plugin;
		this.token = token;
		this.text = text;
		this.payload = payload;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0 -> NativePlayerPlugin.sendValue(plugin, token, text, payload);
			// Any kind other than 0 lands here. The cast throws ClassCastException if the payload
			// is a non-null object that is not a String.
			default -> NativePlayerPlugin.sendText(
				plugin,
				token,
				text,
				(String) payload
			);
		}
	}
}
