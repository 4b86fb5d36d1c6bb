package com.example.shortplay;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * cachedBytes counts bytes already stored out of totalLength; the file starts closed and clean.
 */
public final class CacheFile {
    public final File file;
    public final long totalLength;
    public long cachedBytes;
    public RandomAccessFile randomAccessFile;
    public boolean fileOpen;
    public boolean dirty = false;

    public CacheFile(File file, long totalLength, long cachedBytes) {
        this.file = file;
        this.totalLength = totalLength;
        this.cachedBytes = cachedBytes;
    }
}
