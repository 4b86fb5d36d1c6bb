package app.sqlite;

import io.flutter.plugin.common.MethodChannel;

public final class ChannelResultAdapter implements OperationResult {
    public final MethodChannel.Result channelResult;

    public ChannelResultAdapter(MethodChannel.Result result) {
        channelResult = result;
    }

    @Override
    public final void success(Object results) {
        channelResult.success(results);
    }

    @Override
    public final void error(String message, Object data) {
        // Every error uses the code sqlite_error; the data goes out as the details.
        channelResult.error("sqlite_error", message, data);
    }
}
