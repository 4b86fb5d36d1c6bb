/*
 * State of one stream. The URL, unexecuted call and offsets come from prepareStream; response,
 * stream, contentLength, closed and connecting are changed by StreamManager while synchronized on
 * this object.
 */
package com.example.shortplay;

import okhttp3.Call;
import okhttp3.Response;

import java.io.InputStream;

public final class StreamSession {
    public final String url;
    public final Call call;
    public final long startOffset;
    public final long endOffset;
    public final Object lock = new Object();
    public Response response;
    public InputStream stream;
    /**
     * Stays -1 until connectStream stores the checked range length.
     */
    public long contentLength = -1L;
    public boolean closed;
    public boolean connecting;

    public StreamSession(String url, Call call, long startOffset, long endOffset) {
        this.url = url;
        this.call = call;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }
}
