package com.example.shortplay;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * A local file read as a stream: from startOffset, with remaining bytes still to give; it starts
 * neither connected nor closed.
 */
public final class CacheFile {
    public final File file;
    public final long startOffset;
    public long remaining;
    public RandomAccessFile randomAccessFile;
    public boolean closed;
    public boolean connected = false;

    public CacheFile(File file, long startOffset, long remaining) {
        this.file = file;
        this.startOffset = startOffset;
        this.remaining = remaining;
    }
}
