package com.example.shortplay;

import android.util.Log;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@androidx.annotation.Keep
final class OfflineFileBridge {
   /**
    * Supplied by the caller; ids at or below zero are refused so that 0 can mean failure from
    * streamPrepare and streamOpen.
    */
   private final AtomicLong nextId;
   /**
    * A stream stays here from streamPrepare until streamClose, whether or not it ever connected.
    */
   private final ConcurrentHashMap<Long, CacheFile> streams;
   /**
    * Starts empty, so every URL is refused until setAllowedRoots is called; volatile so a new list
    * is seen by other threads.
    */
   private volatile List<? extends File> allowedRoots;

   public OfflineFileBridge(AtomicLong nextId) {
      this.nextId = nextId;
      this.allowedRoots = CollectionsKt.emptyList();
      this.streams = new ConcurrentHashMap<>();
   }

   public final void setAllowedRoots(List<? extends File> roots) {
      this.allowedRoots = roots;
   }

   /**
    * end is the inclusive end offset: offset 100 and end 199 give 100 bytes and need a file
    * of at least 200 bytes. Returns null on bad bounds, a short file, a short read or any error.
    */
   public final byte[] httpRange(String url, long offset, long end) {
      // Rejects negative offsets and ends before the offset; keeping span below Integer.MAX_VALUE
      // means span + 1 still fits in an int.
      if (offset >= 0L && end >= offset) {
         long span = end - offset;
         if (span < Integer.MAX_VALUE) {
            File file = this.fileOf(url);
            if (file == null) {
               return null;
            }

            try {
               int size = (int)(span + 1L);
               RandomAccessFile raf = new RandomAccessFile(file, "r");
               byte[] buffer = null;

               try {
                  if (file.length() >= 1L + end) {
                     raf.seek(offset);
                     buffer = new byte[size];
                     int read = 0;

                     // RandomAccessFile.read may return fewer bytes than asked, so this loops
                     // until size bytes arrive or the file ends.
                     while (read < size) {
                        int n = raf.read(buffer, read, size - read);
                        if (n < 0) {
                           break;
                        }

                        read += n;
                     }

                     if (read != size) {
                        buffer = null;
                     }
                  }
               } catch (Throwable e) {
                  // Closes the file, attaching any close failure to the original error as
                  // suppressed, then rethrows to the outer catch, which logs and returns null.
                  CloseableKt.closeFinally(raf, e);
                  throw e;
               }

               raf.close();
               return buffer;
            } catch (Throwable e) {
               Log.e("sp_crypto", "file httpRange threw: " + e.getClass().getSimpleName());
            }
         }
      }

      return null;
   }

   public final long httpSize(String url) {
      File file = this.fileOf(url);
      if (file == null) {
         return -1L;
      } else {
         long size = file.length();
         // An empty file also gives -1, so 0 is never returned.
         return size > 0L ? size : -1L;
      }
   }

   /**
    * Prepares from offset with no expected length and connects at once, returning 0 if either step
    * fails.
    */
   public final long streamOpen(String url, long offset) {
      long id = this.streamPrepare(url, offset, -1L);
      if (id == 0L) {
         return 0L;
      } else {
         return this.streamConnect(id) ? id : 0L;
      }
   }

   public final long streamPrepare(String url, long offset, long expectedLength) {
      // expectedLength -1 means no size check; any other value must be non-negative and above
      // offset, e.g. offset 10 with expectedLength 10 is refused.
      if (offset >= 0L && expectedLength >= -1L && (expectedLength < 0L || offset < expectedLength)) {
         File file = this.fileOf(url);
         if (file == null) {
            return 0L;
         } else {
            long length = file.length();
            if (length <= 0L) {
               return 0L;
            } else if (expectedLength >= 0L && length != expectedLength) {
               return 0L;
            } else if (offset >= length) {
               return 0L;
            } else {
               long id = this.nextId.getAndIncrement();
               if (id <= 0L) {
                  return 0L;
               } else {
                  // The stream may return length - offset bytes: a 1000-byte file opened at 400
                  // allows 600.
                  CacheFile stream = new CacheFile(file, offset, length - offset);
                  this.streams.put(id, stream);
                  return id;
               }
            }
         }
      } else {
         return 0L;
      }
   }

   /**
    * Opens the file and seeks to the start offset under the stream's lock, so concurrent connect
    * calls open it only once.
    */
   public final boolean streamConnect(long id) {
      CacheFile cacheFile = this.streams.get(id);
      if (cacheFile == null) {
         return false;
      }

      synchronized (cacheFile) {
         boolean closed = cacheFile.closed;
         if (closed || cacheFile.connected) {
            // Already connected streams report success, closed ones failure.
            return cacheFile.connected && !closed;
         }

         RandomAccessFile raf;
         try {
            raf = new RandomAccessFile(cacheFile.file, "r");
            raf.seek(cacheFile.startOffset);
         } catch (Throwable e) {
            Log.e("sp_crypto", "file streamConnect threw: " + e.getClass().getSimpleName());
            return false;
         }

         cacheFile.randomAccessFile = raf;
         cacheFile.connected = true;
      }

      return true;
   }

   /**
    * Reads at most length bytes into the start of buffer; returns the count read, 0 for length 0
    * or an exhausted stream, and -1 for bad arguments, unknown, closed or unconnected ids, or an
    * error.
    */
   public final int streamRead(long id, byte[] buffer, int length) {
      if (length >= 0 && length <= buffer.length) {
         CacheFile cacheFile = this.streams.get(id);
         if (cacheFile == null) {
            return -1;
         } else if (length == 0) {
            return 0;
         } else {
            synchronized (cacheFile) {
               if (cacheFile.closed) {
                  return -1;
               }

               RandomAccessFile raf = cacheFile.randomAccessFile;
               if (raf == null) {
                  return -1;
               }

               try {
                  long remaining = cacheFile.remaining;
                  // remaining is what this stream may still return; at zero the stream reports
                  // 0, not -1.
                  if (remaining == 0L) {
                     return 0;
                  }

                  // Capping at remaining keeps the stream within the span set in streamPrepare,
                  // even if the file has grown since.
                  int result = raf.read(buffer, 0, (int)Math.min(length, remaining));
                  if (result < 0) {
                     // The file ending before remaining is used up counts as an error.
                     return cacheFile.remaining > 0L ? -1 : 0;
                  }

                  if (result != 0) {
                     cacheFile.remaining -= result;
                     return result;
                  }

                  // A read of zero bytes for a nonzero request is reported as -1.
                  return -1;
               } catch (Throwable e) {
                  // Any read error closes and removes the stream, so later calls with this id get
                  // -1; the lock is reentrant, so streamClose can take it again here.
                  this.streamClose(id);
                  Log.e("sp_crypto", "file streamRead threw id=" + id + ": " + e.getClass().getSimpleName());
                  return -1;
               }
            }
         }
      } else {
         return -1;
      }
   }

   public final void streamClose(long id) {
      // Removing first means a second close finds nothing; closed tells threads already holding
      // the object that it is closed.
      CacheFile cacheFile = this.streams.remove(id);
      if (cacheFile == null) {
         return;
      }

      synchronized (cacheFile) {
         cacheFile.closed = true;

         try {
            RandomAccessFile raf = cacheFile.randomAccessFile;
            if (raf != null) {
               raf.close();
            }
         } catch (Throwable e) {
         }

         // Clearing the handle makes a late streamConnect or read see no open file.
         cacheFile.randomAccessFile = null;
      }
   }

   /**
    * True from streamPrepare until streamClose, whatever the connection state.
    */
   public final boolean owns(long id) {
      return this.streams.containsKey(id);
   }

   // Resolves a file:// URL to a local file that lies inside one of the allowed roots.
   private final File fileOf(String url) {
      List<? extends File> roots = this.allowedRoots;
      if (!StringsKt.startsWith(url, "file://", false)) {
         return null;
      }

      String rest = StringsKt.removePrefix(url, "file://");
      int slash = rest.indexOf('/');
      if (slash < 0) {
         return null;
      }

      String host = rest.substring(0, slash);
      if (host.length() > 0 && !host.equals("localhost")) {
         return null;
      }

      String path = rest.substring(slash);
      if (path.length() == 0) {
         return null;
      }

      if (StringsKt.contains(path, '%', false)) {
         // Decode %XX escapes into raw bytes; other characters are taken as UTF-8.
         List<Byte> bytes = new ArrayList<>();
         int i = 0;

         while (i < path.length()) {
            char character = path.charAt(i);
            // A % followed by two hex digits becomes one byte, e.g. %41 becomes 0x41; a % without
            // two hex digits after it is kept as a literal character.
            if (character == '%' && i + 2 < path.length()) {
               int high = Character.digit(path.charAt(i + 1), 16);
               int low = Character.digit(path.charAt(i + 2), 16);
               if (high >= 0 && low >= 0) {
                  bytes.add((byte)(high << 4 | low));
                  i += 3;
                  continue;
               }
            }

            for (byte b : String.valueOf(character).getBytes(Charsets.UTF_8)) {
               bytes.add(b);
            }

            i++;
         }

         byte[] decoded = new byte[bytes.size()];
         for (int j = 0; j < decoded.length; j++) {
            decoded[j] = bytes.get(j);
         }

         // Decoded bytes that are not valid UTF-8 become replacement characters.
         path = new String(decoded, Charsets.UTF_8);
      }

      File requested = new File(path);
      File allowed;
      try {
         // Canonicalising resolves .. segments and symbolic links, so the root check below applies
         // to the real location.
         allowed = requested.getCanonicalFile();
      } catch (Throwable e) {
         allowed = null;
      }

      // An empty root list or a path that cannot be canonicalised refuses the URL.
      if (allowed == null || roots.isEmpty()) {
         return null;
      }

      for (File candidate : roots) {
         File root;
         try {
            // Roots that cannot be canonicalised are skipped rather than failing the lookup.
            root = candidate.getCanonicalFile();
         } catch (Throwable e) {
            root = null;
         }

         if (root == null) {
            continue;
         }

         // Accept the root itself or anything below it.
         if (!allowed.equals(root)) {
            String allowedPath = allowed.getPath();
            // Appending the separator stops /data/app from matching /data/apple.
            if (!StringsKt.startsWith(allowedPath, root.getPath() + File.separator, false)) {
               continue;
            }
         }

         // The first root that contains the path decides; directories and missing files give null.
         return requested.isFile() ? requested : null;
      }

      return null;
   }
}
