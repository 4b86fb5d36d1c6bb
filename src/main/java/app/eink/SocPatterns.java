package app.eink;

import regex.CompiledRegex;

public abstract class SocPatterns {
    /**
     * Anchored at both ends: "mt6895" alone, or followed by a suffix that starts with a lowercase
     * letter.
     */
    public static final CompiledRegex mt6895Pattern = new CompiledRegex("^mt6895(?:[a-z].*)?$");
    public static final CompiledRegex dimensity8100Pattern = new CompiledRegex("^(?:mediatek)?dimensity8100(?:max|ultra)?$");
}
