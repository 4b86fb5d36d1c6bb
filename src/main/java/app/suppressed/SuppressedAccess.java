/*
 * Looks up, once when the class is initialised, the public Throwable method named addSuppressed
 * that takes exactly one Throwable parameter, and publishes it in a static field so callers can
 * invoke it reflectively or see null when it is absent.
 */
package app.suppressed;

import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Method;

public abstract class SuppressedAccess {
   // Throwable.addSuppressed(Throwable), or null when the runtime does not offer it.
   public static final Method addSuppressedMethod;

   static {
      Method[] methods = Throwable.class.getMethods();
      Method found = null;
      int index = 0;
      int count = methods.length;

      while (true) {
         if (index >= count) {
            break;
         }

         Method method = methods[index];
         boolean matches = Intrinsics.areEqual(method.getName(), "addSuppressed");
         if (matches) {
            Class<?>[] parameterTypes = method.getParameterTypes();
            // Methods with any other parameter count yield null here, which never equals
            // Throwable.class, so they are skipped.
            Object single = parameterTypes.length == 1 ? parameterTypes[0] : null;
            matches = Intrinsics.areEqual(single, Throwable.class);
            if (matches) {
               found = method;
               break;
            }
         }

         ++index;
      }

      addSuppressedMethod = found;

      // getSuppressed is looked up as well, but the result is not kept.
      for (index = 0; index < count && !Intrinsics.areEqual(methods[index].getName(), "getSuppressed"); ++index) {
      }
   }
}
