package app.sqlite;

/** One database operation: its arguments, whether it runs in a transaction, and where its outcome goes. */
public abstract class SqliteOperation {
    public final int kind;

    public SqliteOperation(int kind) {
        this.kind = kind;
    }

    /** The argument under key, or null. */
    public abstract Object argument(String key);

    /** Whether a transactionId was given. */
    public abstract boolean hasTransactionId();

    /** Where the outcome is reported. */
    public abstract OperationResult operationResult();

    /** The method name. */
    public abstract String method();

    /** Whether the caller asked for no result. */
    public boolean noResult() {
        return Boolean.TRUE.equals(argument("noResult"));
    }
}
