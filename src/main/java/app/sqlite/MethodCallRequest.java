/*
 * Adapts a Flutter MethodCall to the same operation interface, answering straight over the channel
 * through a ChannelResultAdapter.
 */
package app.sqlite;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class MethodCallRequest extends SqliteOperation {
    public final MethodCall call;
    public final ChannelResultAdapter resultWrapper;

    public MethodCallRequest(MethodCall call, MethodChannel.Result result) {
        super(14);
        this.call = call;
        // Each error reply therefore carries the code sqlite_error.
        this.resultWrapper = new ChannelResultAdapter(result);
    }

    @Override
    public final Object argument(String key) {
        return call.argument(key);
    }

    @Override
    public final boolean hasTransactionId() {
        // Checks only that the key is present.
        return call.hasArgument("transactionId");
    }

    @Override
    public final OperationResult operationResult() {
        return resultWrapper;
    }

    @Override
    public final String method() {
        return call.method;
    }
}
