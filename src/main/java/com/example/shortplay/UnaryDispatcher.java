package com.example.shortplay;

import android.content.Context;
import android.util.Log;

import com.galviria.galviria.NativePlayerPlugin;
import com.galviria.galviria.ReaderDevicePlugin;

import d1.q_2;

import h5.l_2;

import u4.h_2;

/**
 * kind picks one one-argument behaviour; values above 9 take the default branch, which returns
 * null for anything that is not an r5.q_2.
 */
public final class UnaryDispatcher implements l_2 {
   public final int kind;

   public UnaryDispatcher(int kind) {
      this.kind = kind;
   }

   @Override
   public final Object a(Object input) {
      switch (this.kind) {
         case 0: {
            String s = (String) input;
            Log.e("sp_crypto", s);
            return h_2.a;
         }
         case 1:
            return NativePlayerPlugin.handleContext((Context) input);
         case 2:
            return NativePlayerPlugin.handleThrowable((Throwable) input);
         case 3:
            return NativePlayerPlugin.handlePayload((q_2) input);
         case 4:
            return NativePlayerPlugin.inspectPayload((q_2) input);
         case 5:
            return ((Throwable) input).getCause();
         case 6:
            return ReaderDevicePlugin.convertByte((Byte) input);
         case 7:
            return ReaderDevicePlugin.describeByte((Byte) input);
         case 8:
            // A random value in [65536, 2147483648).
            return l5.d_2.g.a().nextInt(2147418112) + 65536;
         case 9:
            return input == null;
         default:
            return input instanceof r5.q_2 ? (r5.q_2) input : null;
      }
   }
}
