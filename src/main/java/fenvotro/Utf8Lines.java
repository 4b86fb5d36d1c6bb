package fenvotro;

import kotlin.text.Charsets;

import okio.Buffer;

public abstract class Utf8Lines {
  public static final byte[] HEX_DIGITS =
      "0123456789abcdef".getBytes(Charsets.UTF_8);

  /**
   * newline is the index of '\n'. At index 0 there is no earlier byte to test for '\r'.
   */
  public static final String readLine(Buffer buffer, long newline) throws java.io.EOFException {
    String result;
    if (newline > 0 && buffer.getByte(newline - 1) == (byte) '\r') {
      // Read everything until '\r\n', then skip the '\r\n'.
      result = buffer.readString(newline - 1, Charsets.UTF_8);
      buffer.skip(2);
    } else {
      // Read everything until '\n', then skip the '\n'.
      result = buffer.readString(newline, Charsets.UTF_8);
      buffer.skip(1);
    }
    return result;
  }
}
