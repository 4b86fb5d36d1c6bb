/*
 * Comparator for two kinds of list, chosen by mode at construction. Arguments are cast from
 * Object, so using a mode with the wrong element kind throws ClassCastException.
 */
package app.eink;

import java.io.File;
import java.util.Comparator;
import java.util.Map;

// Mode 0 orders files newest first; any other mode orders maps by their "label" entry, nulls first.
public final class SortComparator implements Comparator {
    public final int mode;
    public SortComparator(int mode) {
        this.mode = mode;
    }
    @Override public final int compare(Object f1, Object f2) {
        switch (mode) {
            case 0: {
                // Timestamps are read in swapped order, so a larger lastModified on f2 gives a
                // positive result and sorts f2 first.
                Long fst = ((File) f2).lastModified();
                Long snd = ((File) f1).lastModified();
                return fst == snd ? 0 : fst.compareTo(snd);
            }
            default: {
                String fst = (String) ((Map) f1).get("label");
                String snd = (String) ((Map) f2).get("label");
                return fst == snd ? 0 : fst == null ? -1 : snd == null ? 1 : fst.compareTo(snd);
            }
        }
    }
}
