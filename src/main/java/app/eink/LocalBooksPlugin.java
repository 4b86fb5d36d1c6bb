/*
 * Lets the Flutter side pick one book document through the system open-document picker and returns
 * its name, size and content. onMethodCall stores the reply in pendingResult and launches the
 * picker. onActivityResult then runs readBookContent on one background thread and posts the answer
 * to the main thread. readBookContent names the file with displayName, reads at most 32 MB and,
 * for .txt names, turns the bytes into a string with decodeText. decodeText tries byte-order
 * marks, then strict UTF-8, then GB18030. Any activity detach, including one for a configuration
 * change, cancels the pending reply.
 */
package app.eink;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.util.Log;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Flutter channel "galviria/local_books" that picks one book file. Files named ".txt" come back as
 * decoded text and every other file comes back as raw bytes.
 */
public final class LocalBooksPlugin implements
	FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler,
	PluginRegistry.ActivityResultListener {
	/**
	 * onActivityResult ignores replies carrying any other request code.
	 */
	private static final int REQUEST_PICK_BOOK = 0xD017;
	/**
	 * The limit is 32 × 1024 × 1024 = 33,554,432 bytes, and a document of exactly this size is
	 * accepted.
	 */
	private static final int MAX_FILE_BYTES = 32 * 1024 * 1024;

	public MethodChannel channel;
	public Context appContext;
	public ActivityPluginBinding activityBinding;
	/**
	 * Holds the reply owed to the Dart caller, or null when no pick is in flight. The posted
	 * worker callbacks compare against it to drop stale results.
	 */
	public MethodChannel.Result pendingResult;
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	public final ExecutorService executor = Executors.newSingleThreadExecutor();

	@Override
	public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
		appContext = binding.getApplicationContext();
		channel = new MethodChannel(
			binding.getBinaryMessenger(),
			"galviria/local_books"
		);
		channel.setMethodCallHandler(this);
	}

	@Override
	public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
		if (pendingResult != null) {
			final MethodChannel.Result result = pendingResult;
			pendingResult = null;
			result.error("PICKER_CANCELED", "应用已关闭", null);
		}
		channel.setMethodCallHandler(null);
		executor.shutdownNow();
	}

	@Override
	public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
		activityBinding = binding;
		binding.addActivityResultListener(this);
	}

	@Override
	public void onDetachedFromActivityForConfigChanges() {
		// A configuration change cancels the pick. A document chosen afterwards reaches
		// onActivityResult with no pending reply and is swallowed there.
		final MethodChannel.Result result = pendingResult;
		if (result != null) {
			pendingResult = null;
			result.error("PICKER_CANCELED", "设备配置变更，文件选择已取消", null);
		}
		if (activityBinding != null) {
			activityBinding.removeActivityResultListener(this);
		}
		activityBinding = null;
	}

	@Override
	public void onReattachedToActivityForConfigChanges(
		@NonNull ActivityPluginBinding binding
	) {
		activityBinding = binding;
		binding.addActivityResultListener(this);
	}

	@Override
	public void onDetachedFromActivity() {
		// This method answers with its own message first. The following call to
		// onDetachedFromActivityForConfigChanges then finds pendingResult null and only removes
		// the listener.
		final MethodChannel.Result result = pendingResult;
		if (result != null) {
			pendingResult = null;
			result.error("PICKER_CANCELED", "应用窗口已关闭", null);
		}
		onDetachedFromActivityForConfigChanges();
	}

	@Override
	public void onMethodCall(
		@NonNull MethodCall call,
		@NonNull MethodChannel.Result result
	) {
		if (!"pickBookFile".equals(call.method)) {
			result.notImplemented();
			return;
		}
		// A second pick while one is outstanding is refused, so the stored reply is not replaced.
		if (pendingResult != null) {
			result.error("PICKER_BUSY", "文件选择器正在使用", null);
			return;
		}
		final Activity activity = activityBinding == null
			? null
			: activityBinding.getActivity();
		if (activity == null) {
			result.error("NO_ACTIVITY", "文件选择器尚未就绪", null);
			return;
		}

		// The reply is stored before the launch. If startActivityForResult throws, it is cleared
		// again and the exception message, or a fixed text when the message is null, goes back as
		// PICKER_UNAVAILABLE.
		pendingResult = result;
		final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		intent.putExtra(
			Intent.EXTRA_MIME_TYPES,
			new String[] {
				"text/plain",
				"application/epub+zip",
				"application/zip",
				"application/octet-stream",
			}
		);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		try {
			activity.startActivityForResult(intent, REQUEST_PICK_BOOK);
		} catch (Exception error) {
			pendingResult = null;
			final String message = error.getMessage();
			result.error(
				"PICKER_UNAVAILABLE",
				message == null ? "无法打开文件选择器" : message,
				null
			);
		}
	}

	@Override
	public boolean onActivityResult(
		int requestCode,
		int resultCode,
		@Nullable Intent data
	) {
		if (requestCode != REQUEST_PICK_BOOK) {
			return false;
		}
		final MethodChannel.Result result = pendingResult;
		// A matching code with no pending reply, for example after a configuration-change cancel,
		// is still reported as handled.
		if (result == null) {
			return true;
		}

		final Uri uri = data == null ? null : data.getData();
		// A cancel, or a reply with no document, answers null rather than an error.
		if (resultCode != Activity.RESULT_OK || uri == null) {
			pendingResult = null;
			result.success(null);
			return true;
		}

		// Each outcome is posted back and applied only if pendingResult still holds this same
		// reply.
		executor.execute(() -> {
			try {
				final Map<String, Object> book = readBookContent(uri);
				mainHandler.post(() -> {
					if (pendingResult != result) {
						return;
					}
					pendingResult = null;
					if (book == null) {
						// In this code, readBookContent returns null only when no input stream
						// could be opened.
						result.error("UNSUPPORTED_BOOK", "无法导入此文件", null);
					} else {
						result.success(book);
					}
				});
			} catch (IllegalArgumentException error) {
				// The size limit in readBookContent throws this exception, and its message is
				// passed through to Dart.
				mainHandler.post(() -> {
					if (pendingResult != result) {
						return;
					}
					pendingResult = null;
					result.error("UNSUPPORTED_BOOK", error.getMessage(), null);
				});
			} catch (Exception error) {
				mainHandler.post(() -> {
					if (pendingResult != result) {
						return;
					}
					pendingResult = null;
					result.error("READ_FAILED", "无法读取所选文件", null);
				});
			}
		});
		return true;
	}

	public final @Nullable Map<String, Object> readBookContent(@NonNull Uri uri)
		throws Exception {
		final ContentResolver resolver = appContext.getContentResolver();
		// The name is looked up before the stream opens. It also decides between text and bytes.
		final String name = displayName(resolver, uri);
		try (InputStream input = resolver.openInputStream(uri)) {
			if (input == null) {
				Log.e("LocalBooksPlugin", "无法读取所选文件");
				return null;
			}
			final ByteArrayOutputStream output = new ByteArrayOutputStream();
			final byte[] buffer = new byte[16 * 1024];
			int total = 0;
			while (true) {
				final int read = input.read(buffer);
				if (read < 0) {
					break;
				}
				total += read;
				// total is checked before the chunk is stored. With 33,554,400 bytes read, a
				// 64-byte chunk makes 33,554,464 and throws, so the oversized data is never
				// buffered.
				if (total > MAX_FILE_BYTES) {
					throw new IllegalArgumentException(
						"请选择小于 32 MB 的 TXT 或 EPUB 文件"
					);
				}
				output.write(buffer, 0, read);
			}
			final byte[] bytes = output.toByteArray();
			// Lowercasing with Locale.ROOT makes BOOK.TXT count as text. The fallback name book,
			// and every other extension, return raw bytes.
			final String text = name.toLowerCase(Locale.ROOT).endsWith(".txt")
				? decodeText(bytes)
				: null;
			// Both maps carry name and byteLength. The third key is either text or bytes.
			return text == null
				? MapsKt.mapOf(
					new Pair<>("name", name),
					new Pair<>("byteLength", bytes.length),
					new Pair<>("bytes", bytes)
				)
				: MapsKt.mapOf(
					new Pair<>("name", name),
					new Pair<>("byteLength", bytes.length),
					new Pair<>("text", text)
				);
		}
	}

	/**
	 * Falls back to "book" when the query yields no row or a null name. Longer names are cut to
	 * their first 240 characters.
	 */
	private @NonNull String displayName(
		@NonNull ContentResolver resolver,
		@NonNull Uri uri
	) {
		// Only the display-name column is requested. A null cursor is skipped by
		// try-with-resources and falls through to the default.
		try (Cursor cursor = resolver.query(
			uri,
			new String[] { OpenableColumns.DISPLAY_NAME },
			null,
			null,
			null
		)) {
			if (cursor != null && cursor.moveToFirst()) {
				final String value = cursor.getString(0);
				return value == null
					? "book"
					: StringsKt.take(value, 240);
			}
		}
		return "book";
	}

	private @Nullable String decodeText(@NonNull byte[] bytes)
		throws Exception {
		// A UTF-8 byte-order mark is skipped: its three bytes are dropped and the rest is decoded
		// as UTF-8.
		if (
			bytes.length >= 3 &&
			(bytes[0] & 0xFF) == 0xEF &&
			(bytes[1] & 0xFF) == 0xBB &&
			(bytes[2] & 0xFF) == 0xBF
		) {
			return new String(
				bytes,
				3,
				bytes.length - 3,
				StandardCharsets.UTF_8
			);
		}
		// FF FE marks little-endian UTF-16 and FE FF marks big-endian; in both cases the two mark
		// bytes are skipped.
		if (
			bytes.length >= 2 &&
			(bytes[0] & 0xFF) == 0xFF &&
			(bytes[1] & 0xFF) == 0xFE
		) {
			return new String(
				bytes,
				2,
				bytes.length - 2,
				Charset.forName("UTF-16LE")
			);
		}
		if (
			bytes.length >= 2 &&
			(bytes[0] & 0xFF) == 0xFE &&
			(bytes[1] & 0xFF) == 0xFF
		) {
			return new String(
				bytes,
				2,
				bytes.length - 2,
				Charset.forName("UTF-16BE")
			);
		}

		// REPORT makes invalid UTF-8 throw instead of inserting replacement characters, which is
		// what sends the bytes to the fallback. An empty file decodes here to an empty string.
		try {
			return StandardCharsets.UTF_8.newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT)
				.decode(ByteBuffer.wrap(bytes))
				.toString();
		} catch (Exception utf8ReportError) {
			// Not valid UTF-8: fall back to GB18030, replacing bad sequences.
			return Charset.forName("GB18030")
				.newDecoder()
				.onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE)
				.decode(ByteBuffer.wrap(bytes))
				.toString();
		}
	}
}
