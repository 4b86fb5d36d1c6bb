/*
 * Immutable snapshot of a window's system-bar state: a bitmask of visible inset types, the bars'
 * behavior code and a cutout mode that is null when none was read. Equality and hash cover all
 * three fields, so two snapshots match only when every field matches.
 */
package app.eink;

import kotlin.jvm.internal.Intrinsics;

public final class DisplayState {
    public final int visibleTypes;
    public final int behavior;
    public final Integer cutoutMode;

    public DisplayState(int visibleTypes, int behavior, Integer cutoutMode) {
        this.visibleTypes = visibleTypes;
        this.behavior = behavior;
        this.cutoutMode = cutoutMode;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DisplayState)) return false;
        DisplayState that = (DisplayState) other;
        if (visibleTypes != that.visibleTypes) return false;
        if (behavior != that.behavior) return false;
        // Null-safe comparison, so two null cutout modes count as equal.
        if (!Intrinsics.areEqual(cutoutMode, that.cutoutMode)) return false;
        return true;
    }

    public final int hashCode() {
        int result = Integer.hashCode(visibleTypes);
        result = 31 * result + Integer.hashCode(behavior);
        result = 31 * result + (cutoutMode == null ? 0 : cutoutMode.hashCode());
        return result;
    }

    public final String toString() {
        return "State(visibleTypes=" + visibleTypes + ", behavior=" + behavior + ", cutoutMode=" + cutoutMode + ")";
    }
}
