package app.eink;

import java.util.function.IntUnaryOperator;

public final class RefreshCounterStep implements IntUnaryOperator {
   // Steps the value by one, wrapping from 62000 back to 54000.
   @Override
   public final int applyAsInt(int value) {
      // Anything at or above 62000 resets to 54000; lower values, even below 54000, just add one.
      if(value >= 62000) {
         return 54000;
      }
      return value + 1;
   }
}
