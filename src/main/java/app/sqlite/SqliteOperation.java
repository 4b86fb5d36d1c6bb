package app.sqlite;

/** One database operation: its arguments, whether it runs in a transaction, and where its outcome goes. */
public abstract class SqliteOperation {
    public final int kind;

    public SqliteOperation(int kind) {
        this.kind = kind;
    }

    /** The argument under key, or null. */
    public abstract Object p(String key);

    /** Whether a transactionId was given. */
    public abstract boolean y();

    /** Where the outcome is reported. */
    public abstract OperationResult t();

    /** The method name. */
    public abstract String r();

    /** Whether the caller asked for no result. */
    public boolean s() {
        return Boolean.TRUE.equals(p("noResult"));
    }
}
