/*
 * Receives an operation's outcome: a success value, or an error with data.
 */
package app.sqlite;

public interface OperationResult {
  void error(String message, Object data);

  void success(Object result);
}
