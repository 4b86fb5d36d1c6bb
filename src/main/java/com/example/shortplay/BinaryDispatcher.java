package com.example.shortplay;

import a6.j_2;

import h5.p_2;

import r5.q_2;

import w5.v_2;

import y4.g_2;
import y4.h_2;

/**
 * kind is fixed at construction and picks one two-argument behaviour; any value above 8 takes the
 * default branch.
 */
public final class BinaryDispatcher implements p_2 {
   public final int kind;

   public BinaryDispatcher(int kind) {
      this.kind = kind;
   }

   @Override
   public final Object invoke(Object first, Object second) {
      switch (this.kind) {
         case 0: {
            String name = (String) first;
            return HttpBridge.applyCode((Integer) second, name);
         }
         case 1:
            return (Boolean) first;
         case 2:
            return ((g_2) first).c((y4.e_2) second);
         case 3:
            return ((g_2) first).c((y4.e_2) second);
         case 4:
            return (Integer) first + 1;
         case 5:
            return first;
         case 6:
            if (first != null) {
               j_2.f();
            }
            // Always returns null.
            return null;
         case 7:
            return (v_2) first;
         case 8: {
            String acc = (String) first;
            y4.e_2 element = (y4.e_2) second;
            // Joins elements with ", " starting from an empty accumulator: "" and a give "a", then
            // "a" and b give "a, b".
            return acc.length() == 0 ? element.toString() : acc + ", " + element;
         }
         default: {
            // Adds an element to a context, keeping the interceptor element last.
            g_2 context = (g_2) first;
            y4.e_2 element = (y4.e_2) second;
            g_2 result = element;
            g_2 remaining = context.k(element.getKey());
            h_2 empty = h_2.g;
            if (remaining != empty) {
               y4.d_2 interceptorKey = y4.d_2.g;
               q_2 interceptor = (q_2) remaining.g(interceptorKey);
               if (interceptor == null) {
                  result = new y4.b_2(remaining, element);
               } else {
                  g_2 left = remaining.k(interceptorKey);
                  if (left == empty) {
                     result = new y4.b_2(result, interceptor);
                  } else {
                     result = new y4.b_2(new y4.b_2(left, element), interceptor);
                  }
               }
            }
            return result;
         }
      }
   }
}
