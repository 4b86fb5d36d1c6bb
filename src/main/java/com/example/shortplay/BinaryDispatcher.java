/*
 * Implements a two-argument function whose branch is chosen by kind, each branch casting its
 * arguments to the types it expects. Branches record an HTTP status through HttpBridge, add an
 * element to a coroutine context, count, pass values through and join context elements into a
 * comma-separated string. The default branch merges an element into a context so that a
 * CoroutineDispatcher interceptor ends up outermost.
 */
package com.example.shortplay;

import kotlin.coroutines.CombinedContext;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.ThreadContextElement;

public final class BinaryDispatcher implements Function2 {
   public final int kind;

   public BinaryDispatcher(int kind) {
      this.kind = kind;
   }

   @Override
   public final Object invoke(Object first, Object second) {
      switch (this.kind) {
         case 0: {
            String name = (String) first;
            // The Integer status goes first and the name second, the reverse of the argument
            // order.
            return HttpBridge.recordStatus((Integer) second, name);
         }
         case 1:
            return (Boolean) first;
         case 2:
            return ((CoroutineContext) first).plus((CoroutineContext.Element) second);
         case 3:
            return ((CoroutineContext) first).plus((CoroutineContext.Element) second);
         case 4:
            return (Integer) first + 1;
         case 5:
            return first;
         case 6:
            return null;
         case 7:
            return (ThreadContextElement) first;
         case 8: {
            String acc = (String) first;
            CoroutineContext.Element element = (CoroutineContext.Element) second;
            // An empty accumulator starts the list: "" with element A gives "A", then "A" with B
            // gives "A, B".
            return acc.length() == 0 ? element.toString() : acc + ", " + element;
         }
         default: {
            // Adds an element to a context, keeping the interceptor element last.
            CoroutineContext context = (CoroutineContext) first;
            CoroutineContext.Element element = (CoroutineContext.Element) second;
            CoroutineContext result = element;
            // Any element with the same key is dropped so the new one replaces it; if nothing else
            // is left, the element alone is returned.
            CoroutineContext remaining = context.minusKey(element.getKey());
            EmptyCoroutineContext empty = EmptyCoroutineContext.INSTANCE;
            if (remaining != empty) {
               ContinuationInterceptor.Key interceptorKey = ContinuationInterceptor.Key;
               CoroutineDispatcher interceptor = (CoroutineDispatcher) remaining.get(interceptorKey);
               if (interceptor == null) {
                  result = new CombinedContext(remaining, element);
               } else {
                  // With the interceptor taken out of the rest, the result is either element then
                  // interceptor, or rest, element, interceptor.
                  CoroutineContext left = remaining.minusKey(interceptorKey);
                  if (left == empty) {
                     result = new CombinedContext(result, interceptor);
                  } else {
                     result = new CombinedContext(new CombinedContext(left, element), interceptor);
                  }
               }
            }
            return result;
         }
      }
   }
}
