/*
 * Lowercase SoC name matchers: for example "mt6895z" and "mediatekdimensity8100max" match, but
 * "mt68951" does not.
 */
package app.eink;

import kotlin.text.Regex;

public abstract class SocPatterns {
    public static final Regex mt6895Pattern = new Regex("^mt6895(?:[a-z].*)?$");
    public static final Regex dimensity8100Pattern = new Regex("^(?:mediatek)?dimensity8100(?:max|ultra)?$");
}
