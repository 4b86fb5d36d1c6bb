/*
 * Implements a one-argument function whose behaviour is fixed by kind: logging a message under the
 * sp_crypto tag, building a player or naming errors and decoder failures through
 * NativePlayerPlugin, formatting a byte through ReaderDevicePlugin, taking a throwable's cause,
 * drawing a random number or testing for null.
 */
package com.example.shortplay;

import android.content.Context;
import android.util.Log;

import com.galviria.galviria.NativePlayerPlugin;
import com.galviria.galviria.ReaderDevicePlugin;

import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;

import java.util.concurrent.ThreadLocalRandom;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CoroutineDispatcher;

/**
 * kind picks one one-argument behaviour; values above 9 take the default branch, which returns
 * null for anything that is not a CoroutineDispatcher.
 */
public final class UnaryDispatcher implements Function1 {
   /**
    * Each branch casts input to the type it expects, so input of another type throws
    * ClassCastException.
    */
   public final int kind;

   public UnaryDispatcher(int kind) {
      this.kind = kind;
   }

   @Override
   public final Object invoke(Object input) {
      switch (this.kind) {
         case 0: {
            Log.e("sp_crypto", (String) input);
            return Unit.INSTANCE;
         }
         case 1:
            return NativePlayerPlugin.buildPlayer((Context) input);
         case 2:
            return NativePlayerPlugin.errorName((Throwable) input);
         case 3:
            return NativePlayerPlugin.decoderDetails((MediaCodecRenderer.DecoderInitializationException) input);
         case 4:
            return NativePlayerPlugin.decoderName((MediaCodecRenderer.DecoderInitializationException) input);
         case 5:
            return ((Throwable) input).getCause();
         case 6:
            return ReaderDevicePlugin.unsignedByte((Byte) input);
         case 7:
            return ReaderDevicePlugin.hexByte((Byte) input);
         case 8:
            // A random value in [65536, 2147483648).
            return ThreadLocalRandom.current().nextInt(2147418112) + 65536;
         case 9:
            return input == null;
         default:
            return input instanceof CoroutineDispatcher ? input : null;
      }
   }
}
