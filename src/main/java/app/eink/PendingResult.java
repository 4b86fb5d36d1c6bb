/*
 * Holds a channel result together with a request code and an optional byte payload. equals and
 * hashCode both dereference result, so result must not be null. A null bytes array adds zero to
 * the hash.
 */
package app.eink;

import kotlin.jvm.internal.Intrinsics;

import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;

public final class PendingResult {
    public final MethodChannel.Result result;
    public final int requestCode;
    public final byte[] bytes;

    public PendingResult(MethodChannel.Result result, int requestCode, byte[] bytes) {
        this.result = result;
        this.requestCode = requestCode;
        this.bytes = bytes;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (other instanceof PendingResult) {
            PendingResult that = (PendingResult) other;
            if (result.equals(that.result) && requestCode == that.requestCode && Intrinsics.areEqual(bytes, that.bytes))
                return true;
        }
        return false;
    }

    public final int hashCode() {
        int result = this.result.hashCode();
        result = 31 * result + Integer.hashCode(requestCode);
        result = 31 * result + (bytes == null ? 0 : Arrays.hashCode(bytes));
        return result;
    }

    public final String toString() {
        // Arrays.toString prints the payload's elements, or "null" when bytes is null.
        return "Pending(result=" + result + ", requestCode=" + requestCode + ", bytes=" + Arrays.toString(bytes) + ")";
    }
}
