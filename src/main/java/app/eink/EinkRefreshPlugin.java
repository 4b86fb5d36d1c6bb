/*
 * Bridges a Flutter method channel to a device-specific screen clear reached through reflection.
 * On attach it keeps the application context and registers itself as the call handler. On detach
 * it unregisters and drops both caches, so a later attach probes again. Both channel calls resolve
 * the reflective method through getRefreshMethod, and the refresh call invokes it on the system
 * service registered under "epd".
 */
package app.eink;

import android.content.Context;

import kotlin.Result;
import kotlin.ResultKt;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Method;

import kotlin.jvm.internal.Intrinsics;

/**
 * Serves "isSupported" and "refresh" on the "galviria/eink-refresh" channel; any other method name
 * gets notImplemented.
 */
public final class EinkRefreshPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
   public MethodChannel channel;
   public Context context;
   /**
    * Cached answer for isSupported: null means not yet probed, and a false answer stays cached
    * until detach.
    */
   public Boolean supported;
   public Method refreshMethod;
   public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
      this.context = binding.getApplicationContext();
      this.channel = new MethodChannel(binding.getBinaryMessenger(), "galviria/eink-refresh");
      this.channel.setMethodCallHandler(this);
   }
   public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
      MethodChannel methods = this.channel;
      if(methods == null) {
         Intrinsics.throwUninitializedPropertyAccessException("methods");
         throw null;
      } else {
         methods.setMethodCallHandler(null);
         this.refreshMethod = null;
         this.supported = null;
      }
   }
   public void onMethodCall(MethodCall call, MethodChannel.Result result) {
      String method = call.method;
      boolean isSupportedCall = Intrinsics.areEqual(method, "isSupported");
      if(isSupportedCall) {
         Boolean cached = this.supported;
         boolean isSupported;
         if(cached != null) {
            // On a cache hit the stored answer is reported without touching reflection again.
            isSupported = Intrinsics.areEqual(cached, Boolean.TRUE);
         } else {
            Object outcome;
            try {
               Method refresh = this.getRefreshMethod();
               outcome = refresh != null;
            } catch (Throwable error) {
               outcome = ResultKt.createFailure(error);
            }

            // A throwable was wrapped as a Result.Failure and is mapped to false here, so a failed
            // probe reports unsupported instead of failing the channel call.
            if(outcome instanceof Result.Failure) {
               outcome = Boolean.FALSE;
            }

            cached = (Boolean)outcome;
            this.supported = cached;
            isSupported = Intrinsics.areEqual(cached, Boolean.TRUE);
         }

         result.success(isSupported);
      } else {
         boolean isRefreshCall = Intrinsics.areEqual(call.method, "refresh");
         if(isRefreshCall) {
            Method refresh = this.getRefreshMethod();
            boolean refreshed = false;
            if(refresh != null) {
               Object outcome;
               try {
                  Context ctx = this.context;
                  if(ctx == null) {
                     Intrinsics.throwUninitializedPropertyAccessException("context");
                     throw null;
                  }

                  // Called with no arguments on whatever the "epd" service lookup returns. Any
                  // throwable here, including the missing-context exception above, is caught and
                  // reported as false.
                  refresh.invoke(ctx.getSystemService("epd"), new Object[0]);
                  outcome = Boolean.TRUE;
               } catch (Throwable error) {
                  outcome = ResultKt.createFailure(error);
               }

               if(outcome instanceof Result.Failure) {
                  outcome = Boolean.FALSE;
               }

               refreshed = (Boolean)outcome;
            }

            // Reports false when the method was not found or the invocation threw, and true only
            // after invoke returned normally.
            result.success(refreshed);
         } else {
            result.notImplemented();
         }

      }
   }
   // Looks up the vendor EPD refresh method once; null when the device does not provide it.
   public final Method getRefreshMethod() {
      // Only a found method is kept. After a failed lookup the field stays null, so the next call
      // tries the class lookup again.
      Method cached = this.refreshMethod;
      if(cached != null) {
         return cached;
      } else {
         Object lookup;
         try {
            lookup = Class.forName("com.hmct.epd.EpdManager").getMethod("forceClear", new Class[0]);
         } catch (Throwable error) {
            lookup = ResultKt.createFailure(error);
         }

         // A lookup failure, such as a missing class or method, becomes null instead of
         // propagating.
         if(!(lookup instanceof Result.Failure)) {
            cached = (Method)lookup;
         } else {
            cached = null;
         }

         this.refreshMethod = cached;
         return cached;
      }
   }
}
