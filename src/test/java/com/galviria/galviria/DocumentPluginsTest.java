package com.galviria.galviria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import app.eink.LibraryBackupPlugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DocumentPluginsTest {
    /** A document provider over the cache folder: content://docs/NAME is the file NAME. */
    public static final class Docs extends ContentProvider {
        static File file(Uri uri) {
            return new File(RuntimeEnvironment.getApplication().getCacheDir(), uri.getLastPathSegment());
        }

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the display name column is offered, and its value is that same last path
            // segment.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }

        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode string is passed through parseMode, so the read or write mode the plugin
            // asks for decides how the file is opened.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    Dart dart;
    ShadowActivity activity;

    @Before
    public void start() {
        Robolectric.setupContentProvider(Docs.class, "docs");
        dart = new Dart();
        activity = shadowOf(dart.activity);
    }

    /** Calls a picker method, then answers the picker with the named document (null: cancelled). */
    Dart.Reply pick(String channel, String method, Map<String, Object> args, String name) {
        return answer(dart.call(channel, method, args), name);
    }

    /** Answers the open picker with the named document (null: cancelled) and waits for the reply. */
    Dart.Reply answer(Dart.Reply reply, String name) {
        // Fails if the plugin has not started an activity for a result, so answer must follow a
        // picker call.
        Intent request = activity.getNextStartedActivityForResult().intent;
        activity.receiveResult(request, name == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
            name == null ? null : new Intent().setData(Uri.parse("content://docs/" + name)));
        // A book is read on the plugin's own thread: on a busy machine that can take seconds.
        for (int i = 0; i < 1000 && !reply.done; i++) {
            Dart.idle(50);
        }
        return reply;
    }

    Map<?, ?> book(String name, byte[] bytes) throws IOException {
        Files.write(Docs.file(Uri.parse("content://docs/" + name)).toPath(), bytes);
        // Returns the reply value as a map, and that value stays null when the reply is an error.
        return (Map<?, ?>) pick("galviria/local_books", "pickBookFile", null, name).value;
    }

    @Test
    public void aPickedTextBookIsDecodedAndOtherBooksComeAsBytes() throws IOException {
        // The six bytes come out as a single character, and byteLength counts the raw bytes, not
        // the characters.
        assertEquals(Map.of("name", "a.txt", "byteLength", 6, "text", "书"),
            book("a.txt", new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, (byte) 0xE4, (byte) 0xB9, (byte) 0xA6}));
        // A file with the upper-case TXT extension and different bytes still counts as text.
        assertEquals("书", book("b.TXT", new byte[] {(byte) 0xFF, (byte) 0xFE, 0x66, 0x4E}).get("text"));
        assertEquals("第一章", book("c.txt", "第一章".getBytes(StandardCharsets.UTF_8)).get("text"));
        // A GB18030 file decodes to the same text as the UTF-8 one.
        assertEquals("第一章", book("d.txt", "第一章".getBytes(Charset.forName("GB18030"))).get("text"));
        Map<?, ?> epub = book("e.epub", new byte[] {1, 2, 3});
        // A non-text book carries its raw bytes under "bytes" in place of text.
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) epub.get("bytes"));
    }

    @Test
    public void pickingIsCancelledBusyOrRefusedWhenTooLarge() throws IOException {
        // A cancelled picker answers with a null value, not an error.
        assertNull(pick("galviria/local_books", "pickBookFile", null, null).value);
        Dart.Reply waiting = dart.call("galviria/local_books", "pickBookFile", null);
        // While the first pick is still open, a second call is refused at once with PICKER_BUSY.
        assertEquals("PICKER_BUSY", dart.call("galviria/local_books", "pickBookFile", null).code);
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Cancelling the pending picker completes the first call.
        assertEquals(true, waiting.done);

        File big = Docs.file(Uri.parse("content://docs/big.txt"));
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // One byte past 32 MiB, which the plugin must refuse with UNSUPPORTED_BOOK.
            file.setLength(32 * 1024 * 1024 + 1);
        }
        assertEquals("UNSUPPORTED_BOOK", pick("galviria/local_books", "pickBookFile", null, "big.txt").code);
        big.delete();
    }

    @Test
    public void aPickInProgressOutlivesATurnOfTheScreen() throws IOException {
        Files.write(Docs.file(Uri.parse("content://docs/turned.txt")).toPath(), "书".getBytes(StandardCharsets.UTF_8));
        Dart.Reply reply = dart.call("galviria/local_books", "pickBookFile", null);
        Configuration turned = new Configuration(dart.activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Width and height are swapped so the change looks like a real turn to landscape.
        turned.screenWidthDp = turned.screenHeightDp;
        turned.screenHeightDp = dart.activity.getResources().getConfiguration().screenWidthDp;
        dart.controller.configurationChange(turned);
        // The same activity instance survives the configuration change, and the call made before
        // the turn is still answered after it.
        assertSame(dart.activity, dart.controller.get());
        assertEquals("书", ((Map<?, ?>) answer(reply, "turned.txt").value).get("text"));
    }

    @Test
    public void aBackupIsSavedAndOpenedAgain() throws IOException {
        byte[] backup = "{\"books\":[]}".getBytes(StandardCharsets.UTF_8);
        // An older, longer backup is saved over: none of its bytes stay behind.
        Files.write(Docs.file(Uri.parse("content://docs/mine.json")).toPath(), new byte[64]);
        // The save answers true once the picked document has been written.
        Dart.Reply saved = pick("galviria/library_backup", "saveBackup", Map.of("bytes", backup, "name", "mine.json"), "mine.json");
        assertEquals(true, saved.value);
        // Opening returns exactly the saved bytes, which shows the older 64-byte file was cut down
        // to the new length.
        assertArrayEquals(backup, (byte[]) pick("galviria/library_backup", "openBackup", null, "mine.json").value);
    }

    @Test
    public void backupRequestCodesStepAndWrapAndEmptyOrCancelledBackupsAnswer() {
        // An empty byte array is refused before any picker opens.
        assertEquals("BACKUP_SIZE", dart.call("galviria/library_backup", "saveBackup", Map.of("bytes", new byte[0])).code);
        // Moves the shared request code counter so that the codes drawn next show the wrap
        // asserted below.
        LibraryBackupPlugin.requestCodeCounter.set(62000);
        // A cancelled save answers false, not an error.
        assertEquals(false, pick("galviria/library_backup", "saveBackup", Map.of("bytes", new byte[] {1}), null).value);
        dart.call("galviria/library_backup", "openBackup", null);
        // The first openBackup is still waiting, so the second one gets BACKUP_BUSY.
        assertEquals("BACKUP_BUSY", dart.call("galviria/library_backup", "openBackup", null).code);
        // The pending open picker was started with code 54000, below the counter value set before,
        // so the counter wrapped after the save drew its code.
        assertEquals(54000, activity.getNextStartedActivityForResult().requestCode);
    }
}
