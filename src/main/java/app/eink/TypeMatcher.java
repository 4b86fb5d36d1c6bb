package app.eink;

import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;

/**
 * A stateless type test, so shared instances suffice. Mode 0 checks for a decoder initialization
 * failure, and any other mode for an invalid HTTP response code.
 */
public final class TypeMatcher implements kotlin.jvm.functions.Function1 {
    public static final TypeMatcher matchesPrimaryType = new TypeMatcher(0);
    public static final TypeMatcher matchesTransfer = new TypeMatcher(1);
    public final int mode;

    public TypeMatcher(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0:
                return Boolean.valueOf(obj instanceof MediaCodecRenderer.DecoderInitializationException);
            default:
                return Boolean.valueOf(obj instanceof HttpDataSource.InvalidResponseCodeException);
        }
    }
}
