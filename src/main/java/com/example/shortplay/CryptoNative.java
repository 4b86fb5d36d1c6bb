/*
 * Loads a native library when the class initialises and exposes its calls: static stream functions
 * that open, read, seek, size and close by a long handle, and instance prewarm functions taking a
 * YAML URL and a key. The prewarm calls first run ensureInit, which passes HttpBridge's class to
 * the native side once. The static stream calls do not run ensureInit themselves.
 */
package com.example.shortplay;

import java.io.IOException;

@androidx.annotation.Keep
public final class CryptoNative {
   public static final CryptoNative INSTANCE = new CryptoNative();
   /**
    * Set only after nativeInit succeeds, so a failed init is retried on the next call.
    */
   private static volatile boolean initialized;

   private CryptoNative() {
   }

   private final native boolean nativeInit(Class<?> hostClass);

   private final native int nativePrewarm(String yamlUrl, String key);

   private final native int nativePrewarmHeaderOnly(String yamlUrl, String key);

   public static final native long nativePlayerStreamOpen(String yamlUrl, String key);

   public static final native int nativePlayerStreamRead(long handle, byte[] buf, int len);

   public static final native long nativePlayerStreamSeek(long handle, long position);

   public static final native void nativePlayerStreamClose(long handle);

   public static final native long nativePlayerStreamSize(long handle);

   public final synchronized void ensureInit() throws IOException {
      if (!initialized) {
         boolean ok = this.nativeInit(HttpBridge.class);
         if (!ok) {
            throw new IOException("Failed to initialize the native crypto bridge");
         } else {
            initialized = true;
         }
      }
   }

   public final int prewarm(String yamlUrl, String key) throws IOException {
      this.ensureInit();
      return this.nativePrewarm(yamlUrl, key);
   }

   public final int prewarmHeaderOnly(String yamlUrl, String key) throws IOException {
      this.ensureInit();
      return this.nativePrewarmHeaderOnly(yamlUrl, key);
   }

   static {
      System.loadLibrary("shortplay_crypto");
   }
}
