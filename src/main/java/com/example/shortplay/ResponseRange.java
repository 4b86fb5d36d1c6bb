/*
 * Value object for a checked response: length is the number of bytes the body should give, and
 * total is the full resource size, or null if unknown. Equality and hash use both fields, with
 * total compared null-safely.
 */
package com.example.shortplay;

import kotlin.jvm.internal.Intrinsics;

public final class ResponseRange {
    /**
     * Can be -1 when a 200 response reports no content length.
     */
    public final long length;
    public final Long total;

    public ResponseRange(long length, Long total) {
        this.length = length;
        this.total = total;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ResponseRange)) {
            return false;
        }
        ResponseRange other = (ResponseRange) o;
        return this.length == other.length && Intrinsics.areEqual(this.total, other.total);
    }

    @Override
    public final int hashCode() {
        return (Long.hashCode(this.length) * 31) + (this.total == null ? 0 : this.total.hashCode());
    }

    @Override
    public final String toString() {
        return "ResponseRange(length=" + this.length + ", total=" + this.total + ")";
    }
}
