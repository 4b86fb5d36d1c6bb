package com.example.shortplay;

import a6.k_2;
import a6.s_2;
import a6.t_2;
import a6.v_2;
import a6.x_2;
import a6.y_2;

import b6.b_2;

import e6.g_2;

import h5.l_2;
import h5.p_2;

import i5.i_2;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;

import q5.d_2;
import q5.e_2;
import q5.n_2;

import v4.m;

public final class StreamManager {
    public final t_2 client;
    public final l_2 logger;
    public final AtomicLong sessionIds;
    public final p_2 listener;
    public final e_2 rangeParser;
    public final t_2 streamClient;
    public final ConcurrentHashMap sessions;

    /**
     * streamClient takes every setting of client except builder.w, which is replaced before it is
     * built.
     */
    public StreamManager(t_2 client, AtomicLong sessionIds, BinaryDispatcher listener) {
        UnaryDispatcher logger = new UnaryDispatcher(0);
        this.client = client;
        this.logger = logger;
        this.sessionIds = sessionIds;
        this.listener = listener;
        this.rangeParser = new e_2();
        s_2 builder = new s_2();
        builder.a = client.g;
        builder.b = client.h;
        m.W(builder.c, client.i);
        m.W(builder.d, client.j);
        builder.e = client.k;
        builder.f = client.l;
        builder.g = client.m;
        builder.h = client.n;
        builder.i = client.o;
        builder.j = client.p;
        builder.k = client.q;
        builder.l = client.r;
        builder.m = client.s;
        builder.n = client.t;
        builder.o = client.u;
        builder.p = client.v;
        builder.q = client.w;
        builder.r = client.x;
        builder.s = client.y;
        builder.t = client.z;
        builder.u = client.A;
        builder.v = client.B;
        builder.w = client.C;
        builder.x = client.D;
        builder.y = client.E;
        builder.z = client.F;
        builder.A = client.G;
        builder.B = client.H;
        TimeUnit unit = TimeUnit.SECONDS;
        unit.getClass();
        builder.w = b_2.b(0L);
        this.streamClient = new t_2(builder);
        this.sessions = new ConcurrentHashMap();
    }

    // Validates a 200/206 response against the requested range; null if it does not match.
    public final ResponseRange parseContentRange(x_2 response, long expectedStart, Long expectedEnd) {
        android.support.v4.media.session.p_2 match;
        if (response.m == null) {
            return null;
        }
        String encoding = x_2.c(response, "Content-Encoding");
        if (!(encoding == null || encoding.equalsIgnoreCase("identity"))) {
            return null;
        }
        int code = response.j;
        // A 200 carries the whole body from byte 0, so it only matches a request starting at 0.
        if (code == 200) {
            if (expectedStart != 0L) {
                return null;
            }
            long value = response.m.c();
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
            String header = x_2.c(response, "Content-Range");
            String rangeHeader;
            if (header == null || (rangeHeader = q5.g_2.e0(header).toString()) == null) rangeHeader = "";
            e_2 rangeParser = this.rangeParser;
            rangeParser.getClass();
            Matcher matcher = rangeParser.g.matcher(rangeHeader);
            matcher.getClass();
            if (!matcher.matches()) {
                match = null;
            } else {
                match = new android.support.v4.media.session.p_2();
                match.g = matcher;
            }
            if (match == null) {
                return null;
            }
            String firstGroup = (String) ((d_2) match.t()).get(1);
            Long value = n_2.N(firstGroup);
            if (value == null) {
                return null;
            }
            long start = value;
            String secondGroup = (String) ((d_2) match.t()).get(2);
            Long endValue = n_2.N(secondGroup);
            if (endValue == null) {
                return null;
            }
            long end = endValue;
            // The server must start exactly at the requested offset; a shifted range would
            // misplace bytes.
            if (!(start == expectedStart && end >= start)) {
                return null;
            }
            // Keeps the +1 below from overflowing.
            if (end - start == Long.MAX_VALUE) {
                return null;
            }
            // "bytes 100-199/1000" gives length 100 and total 1000.
            long length = (end - start) + 1;
            String totalValue = (String) ((d_2) match.t()).get(3);
            Long total = null;
            if (!i_2.a(totalValue, "*")) {
                total = n_2.N(totalValue);
                if (total == null) return null;
            }
            // The last byte index must lie inside the resource, e.g. 999 for total 1000.
            if (total != null && total <= end) {
                return null;
            }
            // The range must run to the smaller of the caller's end and total-1; with neither
            // known, any end passes.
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
            // A known body length that differs from the range length is rejected.
            if (response.m.c() >= 0 && response.m.c() != length) {
                return null;
            }
            return new ResponseRange(length, total);
        }
    }

    public final void closeSession(long sessionId) {
        // Removing first makes cleanup run once; later or duplicate calls find nothing and return.
        StreamSession session = (StreamSession) this.sessions.remove(Long.valueOf(sessionId));
        if (session == null) {
            return;
        }

        x_2 response;
        // Setting closed under the lock stops connectStream from storing a response after this
        // point.
        synchronized (session) {
            session.closed = true;
            response = session.response;
        }

        // Cancelling outside the lock lets it interrupt a call blocked in connectStream.
        session.call.c();

        if (response != null) {
            try {
                response.close();
            } catch (Throwable ignored) {
            }
        }
    }

    public final boolean connectStream(long sessionId) {
        boolean connected = true;
        StreamSession session = null;
        x_2 resp = null;
        session = (StreamSession) this.sessions.get(sessionId);
        if (session == null) {
            return false;
        }

        // Check-and-set under the lock so only one thread runs the call. Others get false while it
        // runs; connecting is never cleared, because failure removes the session.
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
            session.connecting = true;
        }

        try {
            // Blocking call made outside the lock so closeSession can cancel it.
            resp = session.call.d();
            listener.invoke(session.url, resp.j);
            ResponseRange range = parseContentRange(resp, session.startOffset, null);
            // When an end offset was given, the reported total must equal it.
            if (range != null && (session.endOffset < 0L || (range.total != null && range.total == session.endOffset))) {
                synchronized (session) {
                    // Closed during the call: connected=false makes the finally block release
                    // resp.
                    if (session.closed) {
                        connected = false;
                        return false;
                    }
                    session.response = resp;
                    y_2 body = resp.m;
                    body.getClass();
                    session.stream = body.g().p();
                    session.contentLength = range.length;
                }
                return true;
            }
            logger.a("streamConnect invalid HTTP " + resp.j + " response @" + session.startOffset);
            // connected is still true here, so cleanup is done explicitly instead of in finally.
            closeSession(sessionId);
            try {
                resp.close();
            } catch (Throwable ignored) {
            }
            return false;
        } catch (Throwable e) {
            connected = false;
            logger.a("streamConnect threw @" + session.startOffset + ": " + e.getClass().getSimpleName());
            return false;
        } finally {
            // closeSession is a no-op if the session was already removed.
            if (!connected) {
                closeSession(sessionId);
                if (resp != null) {
                    try {
                        resp.close();
                    } catch (Throwable e) {
                    }
                }
            }
        }
    }

    /**
     * Returns a positive session id, or 0 for invalid arguments or failure. No request is sent
     * until connectStream.
     */
    public final long prepareStream(String url, long startOffset, long endOffset) {
        if (startOffset < 0L || endOffset < -1L) {
            return 0L;
        }
        // A known end must lie after the start; otherwise 0.
        if (endOffset < 0L || startOffset < endOffset) {
            try {
                k_2 builder = new k_2(1);
                builder.u(url);
                // Always asks for an open-ended range; identity encoding because parseContentRange
                // rejects any other encoding.
                builder.m("Range", "bytes=" + startOffset + "-");
                builder.m("Accept-Encoding", "identity");

                v_2 request = builder.b();

                t_2 client = this.streamClient;

                client.getClass();
                g_2 realCall = new g_2(client,request);

                long sessionId = this.sessionIds.getAndIncrement();
                // 0 is the failure value, so non-positive ids are never handed out.
                if(sessionId<=0){
                    return 0;
                }

                this.sessions.put(sessionId,new StreamSession(url,realCall,startOffset,endOffset));

                return sessionId;

            } catch (Throwable t) {
                String msg = "streamPrepare threw @" + startOffset + ": " + t.getClass().getSimpleName();
                logger.a(msg);
            }
        }
        return 0L;
    }
}
