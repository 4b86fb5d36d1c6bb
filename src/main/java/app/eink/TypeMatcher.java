package app.eink;

/**
 * A stateless type test, so shared instances suffice. Mode 0 checks for d1.q_2, and any other mode
 * checks for w0.u_2.
 */
public final class TypeMatcher implements h5.l_2 {
    public static final TypeMatcher matchesPrimaryType = new TypeMatcher(0);
    public static final TypeMatcher matchesTransfer = new TypeMatcher(1);
    public final int mode;

    public TypeMatcher(int i) {
        this.mode = i;
    }

    @Override
    public final Object a(Object obj) {
        switch (this.mode) {
            case 0:
                return Boolean.valueOf(obj instanceof d1.q_2);
            default:
                return Boolean.valueOf(obj instanceof w0.u_2);
        }
    }
}
