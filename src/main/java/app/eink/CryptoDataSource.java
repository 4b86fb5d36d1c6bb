package app.eink;

import android.net.Uri;

import com.example.shortplay.CryptoNative;

import java.io.EOFException;
import java.io.IOException;

import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.DataSpec;

/**
 * Reads a decrypted stream through a native handle. A bytesRemaining of -1 means the length is
 * unknown.
 */
public final class CryptoDataSource extends androidx.media3.datasource.BaseDataSource {
    public byte[] buffer;
    public final String iv;

    public final String key;
    public final CryptoNative bridge;
    public long bytesRemaining;
    public long handle;
    public boolean opened;
    public Uri uri;

    public CryptoDataSource(String str, String str2, CryptoNative cryptoStreamBridge) {
        super(true);
        this.key = str;
        this.iv = str2;
        this.bridge = cryptoStreamBridge;
        this.bytesRemaining = -1L;
    }

    @Override
    public final void close() {
        long j = this.handle;
        // The handle is zeroed before the native close, so a repeated close does nothing. opened
        // is still cleared and transferEnded() still called if the native close throws.
        this.handle = 0L;
        this.uri = null;
        if (j != 0) {
            try {
                CryptoNative.nativePlayerStreamClose(j);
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
    public final long open(DataSpec j_2Var) throws IOException {
        long j = j_2Var.position;
        this.uri = j_2Var.uri;
        transferInitializing(j_2Var);
        try {
            long nativePlayerStreamOpen = CryptoNative.nativePlayerStreamOpen(this.key, this.iv);
            this.handle = nativePlayerStreamOpen;
            if (nativePlayerStreamOpen == 0) {
                throw new IOException("Failed to open crypto stream");
            }
            long nativePlayerStreamSize = CryptoNative.nativePlayerStreamSize(nativePlayerStreamOpen);
            // When the size is known, a start position beyond it fails the open.
            if (nativePlayerStreamSize > 0 && j > nativePlayerStreamSize) {
                throw new DataSourceException(2008);
            }
            // Remaining is size minus position, capped by the requested length. Size 1000,
            // position 200 and length 500 give 500, while length -1 gives 800. An unknown size
            // stays -1 unless a length is given.
            long j2 = nativePlayerStreamSize > 0 ? nativePlayerStreamSize - j : -1L;
            long j3 = j_2Var.length;
            if (j3 != -1) {
                j2 = j2 == -1 ? j3 : Math.min(j2, j3);
            }
            this.bytesRemaining = j2;
            // Seeking is skipped at position 0 or when nothing remains. A seek that lands
            // elsewhere fails the open.
            if (j > 0 && j2 != 0 && CryptoNative.nativePlayerStreamSeek(this.handle, j) != j) {
                throw new IOException("Crypto stream could not seek to the requested position");
            }
            this.opened = true;
            transferStarted(j_2Var);
            return this.bytesRemaining;
        } catch (Throwable th) {
            // Any failure releases the native handle before rethrowing.
            close();
            throw th;
        }
    }

    @Override
    public final int read(byte[] bArr, int i, int i2) throws EOFException {
        if (i2 == 0) {
            return 0;
        }
        long j = this.bytesRemaining;
        if (j == 0) {
            return -1;
        }
        // Each read is at most 65536 bytes and never past the remaining count. The buffer is
        // reused and only ever grown.
        int min = Math.min(i2, 65536);
        long j2 = this.bytesRemaining;
        if (j2 != -1) {
            min = (int) Math.min(min, j2);
        }
        byte[] bArr2 = this.buffer;
        if (bArr2 == null || bArr2.length < min) {
            bArr2 = new byte[min];
            this.buffer = bArr2;
        }
        int nativePlayerStreamRead = CryptoNative.nativePlayerStreamRead(this.handle, bArr2, min);
        // With a known length, an early end is an error. With an unknown length, it is the normal
        // end of input.
        if (nativePlayerStreamRead <= 0) {
            if (this.bytesRemaining != -1) {
                throw new EOFException("Crypto stream ended before the expected length");
            }
            return -1;
        }
        System.arraycopy(bArr2, 0, bArr, i, nativePlayerStreamRead);
        long j3 = this.bytesRemaining;
        if (j3 != -1) {
            this.bytesRemaining = j3 - nativePlayerStreamRead;
        }
        bytesTransferred(nativePlayerStreamRead);
        return nativePlayerStreamRead;
    }
}
