/*
 * Serves media bytes to Media3 from a native stream opened by url and key. open() gets a native
 * handle, checks the requested position against the stream size, trims the byte count to the
 * requested length, and seeks. read() then pulls chunks through a reused buffer, counting down
 * bytesRemaining. close() releases the handle and ends the transfer. The handle, the remaining
 * count and the opened flag are shared by all three methods. open() must come before read(), and
 * open() calls close() itself on any failure.
 */
package app.eink;

import android.net.Uri;

import com.example.shortplay.CryptoNative;

import java.io.EOFException;
import java.io.IOException;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.DataSpec;

public final class CryptoDataSource extends BaseDataSource {
    /**
     * Reused between reads and only ever grown, so it stays as large as the biggest chunk read so
     * far.
     */
    public byte[] buffer;
    public final String key;

    public final String url;
    public final CryptoNative bridge;
    /**
     * A value of -1 means the length is unknown. read() then keeps going until the native read
     * reports no data.
     */
    public long bytesRemaining;
    public long handle;
    public boolean opened;
    public Uri uri;

    public CryptoDataSource(String url, String key, CryptoNative bridge) {
        // Passes true as BaseDataSource's isNetwork flag for transfer listeners.
        super(true);
        this.url = url;
        this.key = key;
        this.bridge = bridge;
        this.bytesRemaining = -1L;
    }

    @Override
    public final void close() {
        long openHandle = this.handle;
        // The handle is zeroed before the native close, so a repeated close does nothing. opened
        // is still cleared and transferEnded() still called if the native close throws.
        this.handle = 0L;
        this.uri = null;
        if (openHandle != 0) {
            try {
                CryptoNative.nativePlayerStreamClose(openHandle);
            } catch (Throwable th) {
                if (this.opened) {
                    this.opened = false;
                    transferEnded();
                }
                throw th;
            }
        }
        if (this.opened) {
            this.opened = false;
            transferEnded();
        }
    }

    @Override
    public final Uri getUri() {
        return this.uri;
    }

    @Override
    public final long open(DataSpec dataSpec) throws IOException {
        long position = dataSpec.position;
        this.uri = dataSpec.uri;
        transferInitializing(dataSpec);
        try {
            // A zero handle means the native open failed. The handle is stored before that check,
            // so a failed open still runs close() with a consistent state.
            long streamHandle = CryptoNative.nativePlayerStreamOpen(this.url, this.key);
            this.handle = streamHandle;
            if (streamHandle == 0) {
                throw new IOException("Failed to open crypto stream");
            }
            long size = CryptoNative.nativePlayerStreamSize(streamHandle);
            // A size of zero or less counts as unknown, so the range check only applies when the
            // native side reports a real size.
            if (size > 0 && position > size) {
                throw new DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE);
            }
            // For example, size 1000 at position 200 leaves 800. A requested length of 300 then
            // trims that to 300. If the size is unknown, the requested length is used, or -1 if
            // that is unset too.
            long remaining = size > 0 ? size - position : -1L;
            long length = dataSpec.length;
            if (length != C.LENGTH_UNSET) {
                remaining = remaining == -1 ? length : Math.min(remaining, length);
            }
            this.bytesRemaining = remaining;
            // The seek is skipped at position 0 or when nothing is left to read. Any other seek
            // must land exactly on the position, or open fails.
            if (position > 0 && remaining != 0 && CryptoNative.nativePlayerStreamSeek(this.handle, position) != position) {
                throw new IOException("Crypto stream could not seek to the requested position");
            }
            // Set only after every check passes, so close() calls transferEnded() only for a
            // source that reached transferStarted().
            this.opened = true;
            transferStarted(dataSpec);
            return this.bytesRemaining;
        } catch (Throwable th) {
            // Releases any native handle already opened and clears the URI before the error is
            // rethrown.
            close();
            throw th;
        }
    }

    @Override
    public final int read(byte[] target, int offset, int length) throws EOFException {
        if (length == 0) {
            return 0;
        }
        long remaining = this.bytesRemaining;
        if (remaining == 0) {
            return -1;
        }
        // Each read is capped at 64 KiB. With a known length, it is also capped at what remains,
        // so the cast to int below cannot overflow.
        int toRead = Math.min(length, 65536);
        if (remaining != -1) {
            toRead = (int) Math.min(toRead, remaining);
        }
        byte[] chunk = this.buffer;
        if (chunk == null || chunk.length < toRead) {
            chunk = new byte[toRead];
            this.buffer = chunk;
        }
        int read = CryptoNative.nativePlayerStreamRead(this.handle, chunk, toRead);
        // A zero or negative count ends the data. With a known length this means the stream was
        // short, so it throws. With an unknown length it is the normal end.
        if (read <= 0) {
            if (this.bytesRemaining != -1) {
                throw new EOFException("Crypto stream ended before the expected length");
            }
            return -1;
        }
        System.arraycopy(chunk, 0, target, offset, read);
        if (remaining != -1) {
            // An unknown length stays -1, so later reads never hit the zero check and rely on the
            // native end signal instead.
            this.bytesRemaining = remaining - read;
        }
        bytesTransferred(read);
        return read;
    }
}
