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
    public final void error(String sql, Object e) {
        // Every error uses the code sqlite_error. The sql argument becomes the message and e the
        // details.
        channelResult.error("sqlite_error", sql, e);
    }
}
