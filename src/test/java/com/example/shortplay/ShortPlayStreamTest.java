/*
 * Checks reading of media bytes through CryptoDataSource and the HTTP range handling of
 * StreamManager and HttpBridge against a local HTTP server that is started before each test and
 * stopped after it. DATA is the only source of expected bytes: the server slices it for each Range
 * header, and every assertion compares a read with a slice of it. File reads need the activity set
 * up first so that the allowed folders are in place, and CryptoNative must be initialised before a
 * data source uses it.
 */
package com.example.shortplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import androidx.media3.datasource.DataSpec;

import app.eink.CryptoDataSource;

import com.galviria.galviria.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShortPlayStreamTest {
    /**
     * A fixed 1000-byte payload shared by the server and the expected results.
     */
    static final byte[] DATA = new byte[1000];

    static {
        for (int i = 0; i < DATA.length; i++) {
            // The byte cast wraps i*7 modulo 256, so neighbouring bytes always differ and a read
            // shifted by one byte cannot match; for example, DATA[37] is (byte) 259, which is 3.
            DATA[i] = (byte) (i * 7);
        }
    }

    HttpServer server;
    String base;

    /** Serves DATA with ranges on /ok; /shifted and /oversized answer 206 with a wrong Content-Range. */
    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and base is built from that port after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A missing Range header becomes the string "null", which fails the match, so the
            // whole payload from 0 to 999 is served.
            Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
            int start = range.matches() ? Integer.parseInt(range.group(1)) : 0;
            // An open range such as "bytes=100-" leaves group 2 empty and so ends at the last
            // byte, giving start 100, end 999 and a 900-byte body.
            int end = range.matches() && !range.group(2).isEmpty() ? Integer.parseInt(range.group(2)) : DATA.length - 1;
            String path = exchange.getRequestURI().getPath();
            int shift = path.equals("/shifted") ? 1 : 0;
            int over = path.equals("/oversized") ? 1 : 0;
            byte[] body = Arrays.copyOfRange(DATA, start, end + 1);
            // For "bytes=100-" the /shifted path claims "bytes 101-999/1000" and /oversized claims
            // "bytes 100-1000/1000", while the body is the same 900 bytes as on /ok.
            exchange.getResponseHeaders().set("Content-Range",
                "bytes " + (start + shift) + "-" + (end + over) + "/" + DATA.length);
            exchange.sendResponseHeaders(206, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Opens the source at position with the source's key field as the URI, drains it in chunks of
     * at most 300 bytes until read returns zero or less, closes it and returns everything read.
     */
    static byte[] readAll(CryptoDataSource source, long position) throws IOException {
        source.open(new DataSpec.Builder().setUri(Uri.parse(source.key)).setPosition(position).build());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[300];
        for (int n; (n = source.read(buffer, 0, buffer.length)) > 0; ) {
            out.write(buffer, 0, n);
        }
        source.close();
        return out.toByteArray();
    }

    @Test
    public void aFileInsideTheAppFoldersIsReadWholeAndOneOutsideIsRefused() throws IOException {
        // The player plugin allows the app's files and cache folders when it attaches.
        Robolectric.buildActivity(MainActivity.class).setup();
        CryptoNative.INSTANCE.ensureInit();
        File inside = new File(RuntimeEnvironment.getApplication().getFilesDir(), "episode.bin");
        Files.write(inside.toPath(), DATA);
        // A file in the files folder is read back byte for byte from position 0.
        assertArrayEquals(DATA, readAll(new CryptoDataSource("file://" + inside.getPath(), "key", CryptoNative.INSTANCE), 0));

        File outside = File.createTempFile("episode", ".bin");
        Files.write(outside.toPath(), DATA);
        CryptoDataSource refused = new CryptoDataSource("file://" + outside.getPath(), "key", CryptoNative.INSTANCE);
        // A temp file lies outside the app's files and cache folders, so opening it must fail with
        // an IOException.
        assertThrows(IOException.class, () -> readAll(refused, 0));
        outside.delete();
    }

    @Test
    public void streamManagerAcceptsOnlyTheRequestedRange() {
        StreamManager streams = HttpBridge.INSTANCE.streams;
        // A position of 100 with length -1 asks for everything from byte 100 on.
        long ok = streams.prepareStream(base + "/ok", 100, -1);
        assertTrue(streams.connectStream(ok));
        // 900 is 1000 minus the 100 skipped bytes, as recorded by the session once the
        // Content-Range has been accepted.
        assertEquals(900, (streams.sessions.get(ok)).contentLength);
        assertEquals(Integer.valueOf(206), HttpBridge.INSTANCE.lastHttpStatus(base + "/ok"));
        streams.closeSession(ok);
        // A closed session id cannot be connected again.
        assertFalse(streams.connectStream(ok));

        // Both mismatched Content-Range headers make the connection fail, even though the status
        // is 206.
        assertFalse(streams.connectStream(streams.prepareStream(base + "/shifted", 100, -1)));
        assertFalse(streams.connectStream(streams.prepareStream(base + "/oversized", 100, -1)));
        // An end of 5 before a start of 10 gives no session and returns 0.
        assertEquals(0, streams.prepareStream(base + "/ok", 10, 5));
        // The status is recorded for /shifted even though its stream was refused.
        assertEquals(Integer.valueOf(206), HttpBridge.INSTANCE.lastHttpStatus(base + "/shifted"));
    }

    @Test
    public void aSeekMidStreamReadsTheRightBytes() throws IOException {
        CryptoNative.INSTANCE.ensureInit();
        // Reading from position 500 must give exactly the last 500 bytes, so the seek has to reach
        // the server as the range start.
        byte[] tail = readAll(new CryptoDataSource(base + "/ok", "key", CryptoNative.INSTANCE), 500);
        assertArrayEquals(Arrays.copyOfRange(DATA, 500, 1000), tail);
        // The end argument is inclusive: 10 to 19 returns ten bytes.
        assertArrayEquals(Arrays.copyOfRange(DATA, 10, 20), HttpBridge.httpRange(base + "/ok", 10, 19));
    }
}
