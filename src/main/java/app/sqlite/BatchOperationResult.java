package app.sqlite;

/** The outcome of one batched operation, kept until the batch's response list is built. */
public final class BatchOperationResult implements OperationResult {
    public Object g;
    public String h;
    public Object i;
    public Object j;

    @Override
    public void success(Object result) {
        g = result;
    }

    @Override
    public void error(String sql, Object e) {
        // Like ChannelResultAdapter: the code is always sqlite_error, the sql is the message and
        // e the data.
        h = "sqlite_error";
        i = sql;
        j = e;
    }
}
