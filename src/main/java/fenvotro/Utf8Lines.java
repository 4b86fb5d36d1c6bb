package fenvotro;

import n6.g_2;

public abstract class Utf8Lines {
  public static final byte[] HEX_DIGITS =
      "0123456789abcdef".getBytes(q5.a_2.a);

  /**
   * newline is the index of '\n'. At index 0 there is no earlier byte to test for '\r'.
   */
  public static final String readLine(g_2 buffer, long newline) {
    String result;
    if (newline > 0 && buffer.i(newline - 1) == (byte) '\r') {
      // Read everything until '\r\n', then skip the '\r\n'.
      result = buffer.q(newline - 1, q5.a_2.a);
      buffer.skip(2);
    } else {
      // Read everything until '\n', then skip the '\n'.
      result = buffer.q(newline, q5.a_2.a);
      buffer.skip(1);
    }
    return result;
  }
}
