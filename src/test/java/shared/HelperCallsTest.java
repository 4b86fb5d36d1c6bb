/*
 * Checks small helpers from several packages by calling them directly on hand-built inputs, under
 * Robolectric so Android types such as NetworkCapabilities and BroadcastReceiver behave. Several
 * helpers are one class whose constructor picks the behaviour: an int kind for BinaryDispatcher,
 * UnaryDispatcher and SortComparator, a target object for InstallerCallback and CallbackFunction.
 * Each test builds its own objects, so no state is shared between tests.
 */
package shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.net.NetworkCapabilities;

import androidx.media3.common.FlagSet;
import androidx.media3.common.Format;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.profileinstaller.ProfileInstallReceiver;

import app.eink.CallbackFunction;
import app.eink.SortComparator;
import app.eink.TypeMatcher;
import app.sqlite.MapMethodCall;
import app.sqlite.MethodCallRequest;
import app.suppressed.SuppressedAccess;

import com.example.shortplay.BinaryDispatcher;
import com.example.shortplay.HttpBridge;
import com.example.shortplay.UnaryDispatcher;
import com.google.common.base.Splitter;

import fenvotro.Utf8Lines;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineName;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.sync.Mutex;
import kotlinx.coroutines.sync.MutexKt;

import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class HelperCallsTest {
    @Test
    public void installerCallbackNamesTransportsReportsResultsCollectsFlagsAndSplits() {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // A null capabilities object and one with nothing set both give the single name none.
        assertEquals(List.of("none"), InstallerCallback.transportNames(null));
        assertEquals(List.of("none"), InstallerCallback.transportNames(caps));
        ShadowNetworkCapabilities shadow = org.robolectric.shadow.api.Shadow.extract(caps);
        shadow.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Internet capability with no transport gives other.
        assertEquals(List.of("other"), InstallerCallback.transportNames(caps));
        shadow.addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadow.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // VPN is added before Wi-Fi, yet wifi comes first, so the helper fixes the order rather
        // than following insertion.
        assertEquals(List.of("wifi", "vpn"), InstallerCallback.transportNames(caps));

        ProfileInstallReceiver receiver = new ProfileInstallReceiver();
        // Without a pending result, getResultCode reports 0, so the assertion could not see the
        // code 7.
        receiver.setPendingResult(new BroadcastReceiver.PendingResult(0, null, null, 0, true, false, null, 0, 0));
        // Only the code is checked; the IOException passed alongside it is not asserted on.
        new InstallerCallback(receiver).onResultReceived(7, new IOException("disk"));
        assertEquals(7, receiver.getResultCode());

        InstallerCallback flags = new InstallerCallback(5);
        flags.addIf(3, true);
        // A false condition adds nothing, so 4 is absent from the built set.
        flags.addIf(4, false);
        // InstallerCallback(5) holds a FlagSet.Builder in target, which addIf fills.
        FlagSet set = ((FlagSet.Builder) flags.target).build();
        assertTrue(set.contains(3));
        assertFalse(set.contains(4));

        // Splitting "a, b,c" trims each part to a, b and c, and the list it returns rejects
        // additions.
        List parts = new InstallerCallback(Splitter.on(',').trimResults()).split("a, b,c");
        assertEquals(List.of("a", "b", "c"), parts);
        assertThrows(UnsupportedOperationException.class, () -> parts.add("d"));
    }

    @Test
    public void utf8LinesReadsBothLineEndsAndAddSuppressedIsFound() throws IOException {
        // The input mixes a CRLF line, an LF line, an empty line and a tail with no newline.
        Buffer buffer = new Buffer().writeUtf8("one\r\ntwo\n\nlast");
        // Given the index of the newline, readLine drops the newline and the carriage return
        // before it, so the first line is one.
        assertEquals("one", Utf8Lines.readLine(buffer, buffer.indexOf((byte) '\n')));
        assertEquals("two", Utf8Lines.readLine(buffer, buffer.indexOf((byte) '\n')));
        // An empty line reads as the empty string.
        assertEquals("", Utf8Lines.readLine(buffer, buffer.indexOf((byte) '\n')));
        // The last line has no newline, so it is read as the rest of the buffer.
        assertEquals("last", buffer.readUtf8());
        // The reflective lookup resolves a method named addSuppressed.
        assertEquals("addSuppressed", SuppressedAccess.addSuppressedMethod.getName());
    }

    @Test
    public void sqliteOperationsReportIntoTheResponseListOrTheChannel() {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("method", "query");
        // transactionId is present but null; hasTransactionId below is still true, so the key's
        // presence is what counts.
        arguments.put("transactionId", null);
        MapMethodCall ok = new MapMethodCall(arguments, false);
        MapMethodCall failed = new MapMethodCall(arguments, false);
        // A call built with true records a result but adds nothing to the response list.
        MapMethodCall silent = new MapMethodCall(arguments, true);
        ok.operationResult().success(List.of(1));
        // An error becomes a map with code sqlite_error, the first argument as message and the
        // second as data.
        failed.operationResult().error("select x", "boom");
        silent.operationResult().success(2);
        ArrayList responses = new ArrayList();
        ok.addSuccessResponse(responses);
        failed.addErrorResponse(responses);
        silent.addSuccessResponse(responses);
        silent.addErrorResponse(responses);
        assertEquals(List.of(Map.of("result", List.of(1)),
            Map.of("error", Map.of("code", "sqlite_error", "message", "select x", "data", "boom"))), responses);
        assertTrue(ok.hasTransactionId());
        assertEquals("query", ok.method());

        List<Object> replies = new ArrayList<>();
        // MethodCallRequest sends errors straight to the channel result instead of a response
        // list.
        MethodCallRequest request = new MethodCallRequest(new MethodCall("execute", Map.of("noResult", true)),
            new MethodChannel.Result() {
                public void success(Object result) {
                    replies.add(result);
                }

                public void error(String code, String message, Object details) {
                    replies.addAll(Arrays.asList(code, message, details));
                }

                public void notImplemented() {
                }
            });
        assertTrue(request.noResult());
        assertFalse(request.hasTransactionId());
        // The error reaches the channel as sqlite_error with the statement and detail unchanged.
        request.operationResult().error("update t", "locked");
        assertEquals(List.of("sqlite_error", "update t", "locked"), replies);
    }

    @Test
    public void dispatchersDoWhatEachKindSays() throws Exception {
        // Kind 0 records the status per URL, which HttpBridge then returns for that URL.
        new BinaryDispatcher(0).invoke("http://host/a", 404);
        assertEquals(Integer.valueOf(404), HttpBridge.INSTANCE.lastHttpStatus("http://host/a"));
        // Kind 4 turns the input 4 into 5.
        assertEquals(5, new BinaryDispatcher(4).invoke(4, null));
        assertNull(new BinaryDispatcher(6).invoke("x", null));

        CoroutineContext context = Dispatchers.getDefault().plus(new CoroutineName("a"));
        // Kind 9 adds the element to the context; with a Job added, the context's string still
        // ends with Dispatchers.Default.
        CoroutineContext folded = (CoroutineContext) new BinaryDispatcher(9).invoke(context, JobKt.Job(null));
        assertTrue(folded.toString(), folded.toString().endsWith(", Dispatchers.Default]"));
        assertEquals("CoroutineName(a), Dispatchers.Default",
            context.fold("", new BinaryDispatcher(8)));
        assertEquals(new CoroutineName("b"),
            new BinaryDispatcher(9).invoke(EmptyCoroutineContext.INSTANCE, new CoroutineName("b")));

        // Fifty draws from unary kind 8 check that every value is at least 65536.
        for (int i = 0; i < 50; i++) {
            int random = (Integer) new UnaryDispatcher(8).invoke(null);
            assertTrue(random >= 65536);
        }
        IOException cause = new IOException();
        // Kind 5 returns the cause wrapped in the exception.
        assertEquals(cause, new UnaryDispatcher(5).invoke(new RuntimeException(cause)));
        // Kind 6 reads the byte as unsigned, so -1 gives 255.
        assertEquals(255, new UnaryDispatcher(6).invoke((byte) -1));
        // Kind 7 gives two-digit lowercase hex, so 10 gives 0a.
        assertEquals("0a", new UnaryDispatcher(7).invoke((byte) 10));
        // Kind 10 returns a dispatcher it is given and null for anything else.
        assertEquals(Dispatchers.getDefault(), new UnaryDispatcher(10).invoke(Dispatchers.getDefault()));
        assertNull(new UnaryDispatcher(10).invoke("x"));

        // The path comes back relative to the root: /a/b/c.txt under /a gives b/c.txt.
        assertEquals("b/c.txt", new CallbackFunction(1, new File("/a")).invoke(new File("/a/b/c.txt")));
        Mutex mutex = MutexKt.Mutex(true);
        // The mutex starts locked and invoking the callback unlocks it.
        new CallbackFunction(mutex, null).invoke(null);
        assertFalse(mutex.isLocked());

        HttpDataSource.InvalidResponseCodeException http = new HttpDataSource.InvalidResponseCodeException(
            403, null, null, Map.of(), new DataSpec.Builder().setUri("http://h").build(), new byte[0]);
        // A 403 response counts as a transfer error but not as the primary type.
        assertEquals(true, TypeMatcher.matchesTransfer.invoke(http));
        assertEquals(false, TypeMatcher.matchesPrimaryType.invoke(http));
        MediaCodecRenderer.DecoderInitializationException decoder = new MediaCodecRenderer.DecoderInitializationException(
            new Format.Builder().setSampleMimeType("video/hevc").build(), null, true, 0);
        assertEquals(true, TypeMatcher.matchesPrimaryType.invoke(decoder));
        // Kind 3 turns a decoder start-up failure into its mime type, secure-decoder flag and
        // diagnostic info.
        assertEquals(Map.of("mimeType", "video/hevc", "secureDecoderRequired", true, "diagnosticInfo", decoder.diagnosticInfo),
            new UnaryDispatcher(3).invoke(decoder));
        // Kind 4 gives null for the same exception.
        assertNull(new UnaryDispatcher(4).invoke(decoder));
    }

    @Test
    public void sortComparatorPutsNewestFilesAndNullLabelsFirst() throws IOException {
        File old = File.createTempFile("old", ".txt");
        File recent = File.createTempFile("recent", ".txt");
        old.setLastModified(1_000_000L);
        recent.setLastModified(2_000_000L);
        List<Object> files = new ArrayList<>(List.of(old, recent));
        // The file modified at 2,000,000 ms sorts ahead of the one at 1,000,000 ms.
        files.sort(new SortComparator(0));
        assertEquals(List.of(recent, old), files);

        Map<String, String> none = new HashMap<>();
        List<Object> labels = new ArrayList<>(List.of(Map.of("label", "b"), none, Map.of("label", "a")));
        // A map with no label sorts first, then labels ascend: a before b.
        labels.sort(new SortComparator(1));
        assertEquals(List.of(none, Map.of("label", "a"), Map.of("label", "b")), labels);
        // The temporary files are removed so repeated runs leave nothing behind.
        old.delete();
        recent.delete();
    }
}
