package app.eink;

import com.galviria.galviria.NativePlayerPlugin;
import com.galviria.galviria.ReaderDevicePlugin;

import java.io.File;

/**
 * The kind field selects what a() does. Any kind other than 0, 1 or 2 takes the default branch.
 */
public final class CallbackFunction implements h5.l_2 {
    public final int kind;
    public final Object value;

    /**
     * This constructor always uses kind 3 and does not keep its second argument.
     */
    public CallbackFunction(z5.b_2 b_2Var, z5.a_2 a_2Var) {
        this.kind = 3;
        this.value = b_2Var;
    }

    @Override
    public final Object a(Object obj) {
        switch (this.kind) {
            case 0:
                return NativePlayerPlugin.applyToPlayer((String) this.value, (y0.p_2) obj);
            case 1:
                return ReaderDevicePlugin.applyToFile((File) this.value, (File) obj);
            // When an element is the collection itself, this returns a placeholder rather than
            // recursing into it.
            case 2:
                return obj == ((v4.c_2) this.value) ? "(this Collection)" : String.valueOf(obj);
            default:
                z5.b_2 b_2Var2 = (z5.b_2) this.value;
                b_2Var2.e(null);
                return u4.h_2.a;
        }
    }

    public CallbackFunction(int i, Object obj) {
        this.kind = i;
        this.value = obj;
    }
}
