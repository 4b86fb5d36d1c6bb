/*
 * Opens ranged HTTP streams in three steps. prepareStream builds a Range request, creates a Call
 * but does not run it, and stores it as a StreamSession under a new id. connectStream runs that
 * call, reports the URL and status to the listener, checks the response with parseContentRange,
 * and stores the response, body stream and length. closeSession removes the session, cancels its
 * call and closes any response. Sessions live in a concurrent map, and each session's mutable
 * fields are read and written while synchronized on the session object.
 */
package com.example.shortplay;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class StreamManager {
    public final OkHttpClient client;
    public final Function1 logger;
    /**
     * Shared counter for session ids; an id of 0 or less is refused, so 0 is the failure value of
     * prepareStream.
     */
    public final AtomicLong sessionIds;
    public final Function2 listener;
    /**
     * Matches "bytes start-end/total", where total is digits or "*".
     */
    public final Pattern rangeParser;
    public final OkHttpClient streamClient;
    public final ConcurrentHashMap<Long, StreamSession> sessions;

    /**
     * streamClient takes every setting of client but has no read timeout, so a stream that pauses
     * is not cut off.
     */
    public StreamManager(OkHttpClient client, AtomicLong sessionIds, BinaryDispatcher listener) {
        this.client = client;
        this.logger = new UnaryDispatcher(0);
        this.sessionIds = sessionIds;
        this.listener = listener;
        this.rangeParser = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+|\\*)");
        OkHttpClient.Builder builder = client.newBuilder();
        builder.readTimeout(0L, TimeUnit.SECONDS);
        this.streamClient = builder.build();
        this.sessions = new ConcurrentHashMap<>();
    }

    // Validates a 200/206 response against the requested range; null if it does not match.
    public final ResponseRange parseContentRange(Response response, long expectedStart, Long expectedEnd) {
        if (response.body() == null) {
            return null;
        }
        String encoding = response.header("Content-Encoding");
        if (!(encoding == null || encoding.equalsIgnoreCase("identity"))) {
            return null;
        }
        int code = response.code();
        // A full 200 body is only valid for a request from offset 0.
        if (code == 200) {
            if (expectedStart != 0L) {
                return null;
            }
            long value = response.body().contentLength();
            Long knownTotal;
            if (value >= 0L) {
                knownTotal = Long.valueOf(value);
            } else {
                knownTotal = null;
            }
            return new ResponseRange(value, knownTotal);
        } else if (code != 206) {
            return null;
        } else {
            String header = response.header("Content-Range");
            String rangeHeader;
            // A missing header becomes an empty string, which fails the match.
            if (header == null || (rangeHeader = StringsKt.trim((CharSequence) header).toString()) == null) rangeHeader = "";
            Matcher matcher = this.rangeParser.matcher(rangeHeader);
            if (!matcher.matches()) {
                return null;
            }
            String firstGroup = matcher.group(1);
            // toLongOrNull yields null when the digits overflow a long, and such a response is
            // rejected.
            Long value = StringsKt.toLongOrNull(firstGroup);
            if (value == null) {
                return null;
            }
            long start = value;
            String secondGroup = matcher.group(2);
            Long endValue = StringsKt.toLongOrNull(secondGroup);
            if (endValue == null) {
                return null;
            }
            long end = endValue;
            if (!(start == expectedStart && end >= start)) {
                return null;
            }
            // Keeps length from overflowing: start 0 and end Long.MAX_VALUE would make end - start
            // + 1 wrap around.
            if (end - start == Long.MAX_VALUE) {
                return null;
            }
            // For example, "bytes 100-199/1000" gives length 100.
            long length = (end - start) + 1;
            String totalValue = matcher.group(3);
            Long total = null;
            if (!Intrinsics.areEqual(totalValue, "*")) {
                total = StringsKt.toLongOrNull(totalValue);
                if (total == null) return null;
            }
            // end is a zero-based byte index, so it must be below total.
            if (total != null && total <= end) {
                return null;
            }
            // This is the last index the server must send. With total 1000 and expectedEnd null it
            // is 999, so "bytes 100-199/1000" fails. With expectedEnd 500 it is 500. With a "*"
            // total it is expectedEnd, and no check runs if that is null too.
            Long expectedLast;
            if (total == null) {
                expectedLast = expectedEnd;
            } else if (expectedEnd == null) {
                expectedLast = Long.valueOf(total - 1L);
            } else {
                expectedLast = Math.min(expectedEnd, total - 1L);
            }
            if (expectedLast != null && end != expectedLast) {
                return null;
            }
            // A known body length must match the length taken from Content-Range.
            if (response.body().contentLength() >= 0 && response.body().contentLength() != length) {
                return null;
            }
            return new ResponseRange(length, total);
        }
    }

    /**
     * Removing the session first makes a second call do nothing. Setting closed under the monitor
     * lets a connectStream that is in progress see it. cancel interrupts a blocking execute, so
     * the connecting thread then reaches its catch block.
     */
    public final void closeSession(long sessionId) {
        StreamSession session = this.sessions.remove(sessionId);
        if (session == null) {
            return;
        }

        Response response;
        synchronized (session) {
            session.closed = true;
            response = session.response;
        }

        session.call.cancel();

        if (response != null) {
            try {
                response.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Returns true if the session is already connected. Returns false if the session is missing,
     * closed, or being connected by another thread; it does not wait.
     */
    public final boolean connectStream(long sessionId) {
        boolean connected = true;
        Response response = null;
        StreamSession session = this.sessions.get(sessionId);
        if (session == null) {
            return false;
        }

        synchronized (session) {
            if (session.closed) {
                return false;
            }
            if (session.response != null) {
                return true;
            }
            if (session.connecting) {
                return false;
            }
            // Set under the monitor so only one thread runs the blocking execute for this session.
            session.connecting = true;
        }

        try {
            response = session.call.execute();
            // The listener gets the status even for responses that are rejected next.
            listener.invoke(session.url, response.code());
            // expectedEnd is null, so when the total is known the returned range must run to total
            // - 1.
            ResponseRange range = parseContentRange(response, session.startOffset, null);
            // A negative endOffset accepts any valid range. Otherwise the reported total must
            // equal endOffset: "bytes 0-4999/5000" passes for endOffset 5000, while a "*" total or
            // a 200 response with no length fails.
            if (range != null && (session.endOffset < 0L || (range.total != null && range.total == session.endOffset))) {
                synchronized (session) {
                    // Closed during the call: connected=false makes the finally block release
                    // response.
                    if (session.closed) {
                        connected = false;
                        return false;
                    }
                    session.response = response;
                    session.stream = response.body().byteStream();
                    session.contentLength = range.length;
                }
                return true;
            }
            logger.invoke("streamConnect invalid HTTP " + response.code() + " response @" + session.startOffset);
            // connected stays true on this path, so the finally block does not close the session a
            // second time. session.response is still null, which is why the response is closed
            // here.
            closeSession(sessionId);
            try {
                response.close();
            } catch (Throwable ignored) {
            }
            return false;
        } catch (Throwable e) {
            // Also reached when closeSession cancels the call during execute. The finally block
            // then removes the session and closes any response.
            connected = false;
            logger.invoke("streamConnect threw @" + session.startOffset + ": " + e.getClass().getSimpleName());
            return false;
        } finally {
            if (!connected) {
                closeSession(sessionId);
                if (response != null) {
                    try {
                        response.close();
                    } catch (Throwable e) {
                    }
                }
            }
        }
    }

    /**
     * Returns 0 for a negative startOffset, an endOffset below -1, or a non-negative endOffset
     * that does not exceed startOffset (100 and 100 gives 0). It also returns 0 for an id of 0 or
     * less, or when building the request throws, for example on a malformed URL. No network
     * request is made here.
     */
    public final long prepareStream(String url, long startOffset, long endOffset) {
        if (startOffset < 0L || endOffset < -1L) {
            return 0L;
        }
        if (endOffset < 0L || startOffset < endOffset) {
            try {
                Request.Builder builder = new Request.Builder();
                builder.url(url);
                // The request is always open-ended; endOffset is never sent and is only compared
                // with the reported total in connectStream.
                builder.header("Range", "bytes=" + startOffset + "-");
                // Asks for an unencoded body, because parseContentRange rejects any other
                // Content-Encoding.
                builder.header("Accept-Encoding", "identity");

                Request request = builder.build();

                Call realCall = this.streamClient.newCall(request);

                long sessionId = this.sessionIds.getAndIncrement();
                if(sessionId<=0){
                    return 0;
                }

                this.sessions.put(sessionId,new StreamSession(url,realCall,startOffset,endOffset));

                return sessionId;

            } catch (Throwable t) {
                String msg = "streamPrepare threw @" + startOffset + ": " + t.getClass().getSimpleName();
                logger.invoke(msg);
            }
        }
        return 0L;
    }
}
