/*
 * Lets the Flutter side save backup bytes to a document the user picks, or read one back, through
 * the system pickers. onMethodCall checks the request, records a PendingResult holding the reply,
 * the request code and any bytes to write, and then launches the picker. onActivityResult matches
 * the code, does the file I/O on one background thread and posts the answer back to the main
 * thread. A successful open replies with the bytes and a successful save with true. A cancel
 * replies null for an open and false for a save, and an engine or activity detach answers with
 * BACKUP_INTERRUPTED.
 */
package app.eink;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Flutter channel "galviria/library_backup" that saves a backup through the system create-document
 * picker or reads one back through the open-document picker. It handles only one request at a
 * time.
 */
public final class LibraryBackupPlugin implements
	FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler,
	PluginRegistry.ActivityResultListener {
	/**
	 * This limit is shared by the size check before saving and the streaming check in
	 * readBackupBytes. It is 16 × 1024 × 1024 = 16,777,216 bytes, so a file of exactly that size
	 * is accepted and one byte more is refused.
	 */
	private static final long MAXIMUM_BACKUP_BYTES = 16 * 1024 * 1024;
	/**
	 * Request codes start at 54,000. Each picker launch takes the current value and advances it
	 * through RefreshCounterStep, so a reply can be matched to the launch that produced it.
	 */
	public static final AtomicInteger requestCodeCounter =
		new AtomicInteger(54_000);

	public MethodChannel channel;
	public Context appContext;
	public ActivityPluginBinding activityBinding;
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Reads and writes run on this single thread so they stay off the main thread. Their replies
	 * go back through mainHandler, because Flutter results are answered on the platform thread.
	 */
	public final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Holds the outstanding request, or null when idle. It is set before the picker launches and
	 * cleared by whichever path answers it.
	 */
	public PendingResult pendingRequest;

	@Override
	public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
		appContext = binding.getApplicationContext();
		channel = new MethodChannel(
			binding.getBinaryMessenger(),
			"galviria/library_backup"
		);
		channel.setMethodCallHandler(this);
	}

	@Override
	public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
		// The field is cleared before the error is sent. A worker reply posted later then sees a
		// different pendingRequest and is dropped.
		if (pendingRequest != null) {
			final PendingResult pending = pendingRequest;
			pendingRequest = null;
			pending.result.error(
				"BACKUP_INTERRUPTED",
				"文件操作已中断，请重新操作",
				null
			);
		}
		channel.setMethodCallHandler(null);
		// shutdownNow tries to interrupt a running read or write. Any reply the worker still posts
		// finds pendingRequest cleared and does nothing.
		executor.shutdownNow();
	}

	@Override
	public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
		activityBinding = binding;
		binding.addActivityResultListener(this);
	}

	@Override
	public void onDetachedFromActivityForConfigChanges() {
		// Only the listener is removed here. A picker still open across a configuration change can
		// therefore answer the same pendingRequest once onReattachedToActivityForConfigChanges
		// registers the listener again.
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
		if (pendingRequest != null) {
			final PendingResult pending = pendingRequest;
			pendingRequest = null;
			pending.result.error(
				"BACKUP_INTERRUPTED",
				"文件操作已中断，请重新操作",
				null
			);
		}
		onDetachedFromActivityForConfigChanges();
	}

	@Override
	public void onMethodCall(
		@NonNull MethodCall call,
		@NonNull MethodChannel.Result result
	) {
		final boolean open = "openBackup".equals(call.method);
		final boolean save = "saveBackup".equals(call.method);
		// Unknown methods get notImplemented before the busy check, so they never see BACKUP_BUSY.
		if (!open && !save) {
			result.notImplemented();
			return;
		}
		if (pendingRequest != null) {
			result.error("BACKUP_BUSY", "备份文件正在处理", null);
			return;
		}
		final Activity activity = activityBinding == null
			? null
			: activityBinding.getActivity();
		if (activity == null) {
			result.error("BACKUP_NO_ACTIVITY", "应用窗口不可用", null);
			return;
		}

		// Only a save carries bytes. The null left for an open is what later tells
		// onActivityResult which operation it is finishing.
		final byte[] bytes = save
			? call.<byte[]>argument("bytes")
			: null;
		// An empty array, or one longer than 16,777,216 bytes, is refused before any picker opens.
		if (
			save && (
				bytes == null ||
				bytes.length == 0 ||
				bytes.length > MAXIMUM_BACKUP_BYTES
			)
		) {
			result.error("BACKUP_SIZE", "备份为空或超过 16 MB", null);
			return;
		}

		final Intent intent = new Intent(
			save
				? Intent.ACTION_CREATE_DOCUMENT
				: Intent.ACTION_OPEN_DOCUMENT
		);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(save ? "application/json" : "*/*");
		if (save) {
			// The requested title is used only if fileName accepts it; otherwise the picker
			// proposes galviria-backup.json.
			final String requested = call.argument("name");
			final String fileName = fileName(requested);
			intent.putExtra(
				Intent.EXTRA_TITLE,
				fileName == null ? "galviria-backup.json" : fileName
			);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} else {
			intent.putExtra(
				Intent.EXTRA_MIME_TYPES,
				new String[] {
					"application/json",
					"text/json",
					"text/plain",
					"application/octet-stream",
				}
			);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

		final int requestCode =
			requestCodeCounter.getAndUpdate(new RefreshCounterStep());
		// pendingRequest is set before launching so the reply cannot arrive to find it empty. A
		// launch failure clears it again.
		pendingRequest = new PendingResult(result, requestCode, bytes);
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (Exception error) {
			pendingRequest = null;
			result.error("BACKUP_PICKER_UNAVAILABLE", "无法打开系统文件选择器", null);
		}
	}

	@Override
	public boolean onActivityResult(
		int requestCode,
		int resultCode,
		@Nullable Intent data
	) {
		final PendingResult pending = pendingRequest;
		// An empty slot or a different code means the reply belongs to another launch. Returning
		// false leaves it to other listeners.
		if (pending == null || requestCode != pending.requestCode) {
			return false;
		}
		final Uri uri = data == null ? null : data.getData();
		// On a cancel or a missing document, the answer comes straight from the main thread
		// without using the executor.
		if (resultCode != Activity.RESULT_OK || uri == null) {
			pendingRequest = null;
			pending.result.success(pending.bytes == null ? null : false);
			return true;
		}
		executor.execute(() -> {
			try {
				final byte[] backup = pending.bytes;
				// For an open, bytes is the content read, or null when no stream could be opened.
				// For a save, it is the original array when the write succeeded and null when
				// openOutputStream gave no stream.
				final byte[] bytes = backup == null
					? readBackupBytes(uri)
					: writeBackupBytes(uri, backup)
						? backup
						: null;
				mainHandler.post(() -> {
					// The reply is dropped if a detach or a newer request replaced pendingRequest
					// while the work ran, so the same Result is not answered a second time.
					if (pendingRequest != pending) {
						return;
					}
					pendingRequest = null;
					pending.result.success(
						backup == null ? bytes : bytes != null
					);
				});
			} catch (IllegalArgumentException error) {
				// readBackupBytes throws this when the stream grows past the limit.
				mainHandler.post(() -> {
					if (pendingRequest != pending) {
						return;
					}
					pendingRequest = null;
					pending.result.error(
						"BACKUP_SIZE",
						"备份文件超过 16 MB",
						null
					);
				});
			} catch (Exception error) {
				// Any other failure, whether from reading or from writing a save, is reported as
				// BACKUP_READ_FAILED.
				mainHandler.post(() -> {
					if (pendingRequest != pending) {
						return;
					}
					pendingRequest = null;
					pending.result.error(
						"BACKUP_READ_FAILED",
						"无法读取所选备份",
						null
					);
				});
			}
		});
		return true;
	}

	private @Nullable String fileName(@Nullable String requested) {
		if (requested == null) {
			return null;
		}
		// The pattern must match the whole name: 1 to 100 letters, digits, underscores, dots or
		// hyphens, followed by .json. For example, my-backup.json passes, while a name with a
		// slash or a space falls back to the default.
		final Pattern safeName = Pattern.compile(
			"[a-zA-Z0-9_.-]{1,100}\\.json"
		);
		return safeName.matcher(requested).matches() ? requested : null;
	}

	public final @Nullable byte[] readBackupBytes(@NonNull Uri uri)
		throws Exception {
		final ContentResolver resolver = appContext.getContentResolver();
		try (InputStream input = resolver.openInputStream(uri)) {
			if (input == null) {
				Log.e("LibraryBackupPlugin", "无法读取所选文件");
				return null;
			}
			final ByteArrayOutputStream output = new ByteArrayOutputStream();
			final byte[] buffer = new byte[16 * 1024];
			while (true) {
				final int read = input.read(buffer);
				if (read < 0) {
					break;
				}
				// The check runs before each chunk is stored, so the buffer never exceeds the
				// limit. With 16,777,200 bytes held, a 32-byte read makes 16,777,232 and throws.
				if (output.size() + read > MAXIMUM_BACKUP_BYTES) {
					throw new IllegalArgumentException("备份文件超过 16 MB");
				}
				output.write(buffer, 0, read);
			}
			return output.toByteArray();
		}
	}

	private boolean writeBackupBytes(
		@NonNull Uri uri,
		@NonNull byte[] bytes
	) throws Exception {
		final ContentResolver resolver = appContext.getContentResolver();
		// Mode wt truncates the target, so a shorter backup leaves no old bytes at the end of an
		// existing document.
		try (OutputStream output = resolver.openOutputStream(uri, "wt")) {
			if (output == null) {
				return false;
			}
			output.write(bytes);
			return true;
		}
	}
}
