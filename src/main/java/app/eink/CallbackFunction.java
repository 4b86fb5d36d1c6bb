/*
 * Packs four small callbacks into one Function1: the constructor picks a kind, and invoke() uses
 * it to set a player's source, compute a relative path between two files, render one element of a
 * collection's string form, or release a mutex.
 */
package app.eink;

import com.galviria.galviria.NativePlayerPlugin;
import com.galviria.galviria.ReaderDevicePlugin;

import java.io.File;

import androidx.media3.exoplayer.ExoPlayer;

import kotlinx.coroutines.sync.Mutex;

/**
 * The kind field selects what invoke() does. Any kind other than 0, 1 or 2 takes the default branch.
 */
public final class CallbackFunction implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final Object value;

    /**
     * The second argument is ignored. This constructor always picks kind 3, so invoke() takes the
     * default branch and unlocks the given mutex.
     */
    public CallbackFunction(Mutex mutex, Object unused) {
        this.kind = 3;
        this.value = mutex;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return NativePlayerPlugin.setSource((String) this.value, (ExoPlayer) obj);
            case 1:
                return ReaderDevicePlugin.relativePath((File) this.value, (File) obj);
            case 2:
                // If the element is the collection being printed, a fixed marker replaces it, so a
                // collection that contains itself does not recurse.
                return obj == this.value ? "(this Collection)" : String.valueOf(obj);
            default:
                ((Mutex) this.value).unlock(null);
                return kotlin.Unit.INSTANCE;
        }
    }

    public CallbackFunction(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }
}
