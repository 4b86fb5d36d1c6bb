package com.example.shortplay;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import androidx.annotation.Keep;

import kotlin.Unit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * What the native crypto library calls for its bytes. file:// urls go to OfflineFileBridge and
 * http(s) urls to StreamManager; both take their stream ids from one counter, so an id tells whose
 * it is. The last HTTP status seen for each url is kept for player error reports.
 */
@Keep
public final class HttpBridge {
    public static final HttpBridge INSTANCE = new HttpBridge();

    public final OkHttpClient client = new OkHttpClient();
    public final AtomicLong ids = new AtomicLong(1L);
    public final StreamManager streams = new StreamManager(client, ids, new BinaryDispatcher(0));
    final OfflineFileBridge files = new OfflineFileBridge(ids);
    private final ConcurrentHashMap<String, Integer> statuses = new ConcurrentHashMap<>();
    /** Bytes still to be read from each HTTP stream, from its validated content length. */
    private final ConcurrentHashMap<Long, Long> remaining = new ConcurrentHashMap<>();

    private HttpBridge() {
    }

    public static Unit recordStatus(Integer code, String url) {
        if (code != null && url != null) {
            INSTANCE.statuses.put(url, code);
        }
        return Unit.INSTANCE;
    }

    public Integer lastHttpStatus(String url) {
        return statuses.get(url);
    }

    public void setAllowedRoots(List<? extends File> roots) {
        files.setAllowedRoots(roots);
    }

    private static boolean isFile(String url) {
        return url.startsWith("file://");
    }

    /** The source's size in bytes, or -1 when it is unknown or can't be had. */
    public static long httpSize(String url) {
        if (isFile(url)) {
            return INSTANCE.files.httpSize(url);
        }
        // A stream from offset 0 is validated against the whole resource, so its length is the size.
        long id = streamOpen(url, 0L);
        if (id == 0L) {
            return -1L;
        }
        long size = INSTANCE.remaining.get(id);
        streamClose(id);
        return size;
    }

    /** Bytes offset to end, both inclusive, or null when the source can't give exactly those. */
    public static byte[] httpRange(String url, long offset, long end) {
        if (isFile(url)) {
            return INSTANCE.files.httpRange(url, offset, end);
        }
        if (offset < 0L || end < offset) {
            return null;
        }
        StreamManager streams = INSTANCE.streams;
        Request request = new Request.Builder()
            .url(url)
            .header("Range", "bytes=" + offset + "-" + end)
            .header("Accept-Encoding", "identity")
            .build();
        try (Response response = INSTANCE.client.newCall(request).execute()) {
            recordStatus(response.code(), url);
            ResponseRange range = streams.parseContentRange(response, offset, end);
            if (range == null || range.length != end - offset + 1) {
                return null;
            }
            byte[] bytes = response.body().bytes();
            return bytes.length == range.length ? bytes : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Opens a stream at offset; 0 when it can't be opened. */
    public static long streamOpen(String url, long offset) {
        if (isFile(url)) {
            return INSTANCE.files.streamOpen(url, offset);
        }
        StreamManager streams = INSTANCE.streams;
        long id = streams.prepareStream(url, offset, -1L);
        if (id == 0L || !streams.connectStream(id)) {
            return 0L;
        }
        INSTANCE.remaining.put(id, streams.sessions.get(id).contentLength);
        return id;
    }

    /** Reads up to len bytes into buf; -1 at the end of the stream or on an error. */
    public static int streamRead(long id, byte[] buf, int len) {
        if (INSTANCE.files.owns(id)) {
            int read = INSTANCE.files.streamRead(id, buf, len);
            return read == 0 && len > 0 ? -1 : read;
        }
        StreamSession session = INSTANCE.streams.sessions.get(id);
        Long left = INSTANCE.remaining.get(id);
        if (session == null || left == null || len < 0 || len > buf.length) {
            return -1;
        }
        if (left == 0L) {
            return -1;
        }
        try {
            InputStream stream = session.stream;
            // An unknown length (-1) reads until the body ends.
            int read = stream.read(buf, 0, left < 0L ? len : (int) Math.min(len, left));
            if (read > 0 && left > 0L) {
                INSTANCE.remaining.put(id, left - read);
            }
            return read;
        } catch (Exception e) {
            streamClose(id);
            return -1;
        }
    }

    public static void streamClose(long id) {
        if (INSTANCE.files.owns(id)) {
            INSTANCE.files.streamClose(id);
        } else {
            INSTANCE.remaining.remove(id);
            INSTANCE.streams.closeSession(id);
        }
    }
}
