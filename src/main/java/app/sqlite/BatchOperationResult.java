package app.sqlite;

/** The outcome of one batched operation, kept until the batch's response list is built. */
public final class BatchOperationResult implements OperationResult {
    public Object result;
    public String errorCode;
    public Object errorMessage;
    public Object errorData;

    @Override
    public void success(Object result) {
        this.result = result;
    }

    @Override
    public void error(String message, Object data) {
        // Like ChannelResultAdapter: the code is always sqlite_error.
        errorCode = "sqlite_error";
        errorMessage = message;
        errorData = data;
    }
}
