/*
 * Wraps one operation whose arguments, including its method name under "method", come from a map.
 * Its outcome lands in a BatchOperationResult instead of a direct reply, and a caller then appends
 * it to a shared response list.
 */
package app.sqlite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class MapMethodCall extends SqliteOperation {
  public final Map arguments;
  /**
   * Holds the result or error fields that the two add methods read after the operation has run.
   */
  public final BatchOperationResult response = new BatchOperationResult();
  public final boolean noResult;

  public MapMethodCall(Map arguments, boolean noResult) {
    super(14);
    this.arguments = arguments;
    this.noResult = noResult;
  }

  @Override
  public final Object argument(String key) {
    return arguments.get(key);
  }

  @Override
  public final boolean hasTransactionId() {
    // Only the key's presence counts, even if its value is null.
    return arguments.containsKey("transactionId");
  }

  @Override
  public final boolean noResult() {
    return this.noResult;
  }

  @Override
  public final OperationResult operationResult() {
    return response;
  }

  @Override
  public final String method() {
    return (String) arguments.get("method");
  }

  public final void addSuccessResponse(ArrayList responses) {
    // With noResult set nothing is appended, so the list can hold fewer entries than there were
    // operations.
    if (noResult) return;
    HashMap map = new HashMap();
    map.put("result", response.result);
    responses.add(map);
  }

  public final void addErrorResponse(ArrayList responses) {
    if (noResult) return;
    HashMap map = new HashMap();
    HashMap error = new HashMap();
    // Errors go out as {"error": {code, message, data}}.
    error.put("code", response.errorCode);
    error.put("message", response.errorMessage);
    error.put("data", response.errorData);
    map.put("error", error);
    responses.add(map);
  }
}
