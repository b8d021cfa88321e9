/*
 * Takes addresses and secrets out of text before it is logged or shown: IPv4 addresses keep only
 * their first part, ICE passwords, fingerprints and tokens are starred.
 */
package util;

import java.util.regex.Pattern;

public final class LogSanitizer {
    private static final Pattern IPV4 = Pattern.compile("\\b(\\d{1,3})\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\b");
    private static final Pattern SECRET = Pattern.compile("(?i)(ice-pwd:|fingerprint:\\S+ |token[=:]\\s*)\\S+");

    private LogSanitizer() {
    }

    public static String mask(String text) {
        if (text == null) {
            return "null";
        }
        return SECRET.matcher(IPV4.matcher(text).replaceAll("$1.*.*.*")).replaceAll("$1***");
    }

    public static String sanitize(String text) {
        return text == null ? "" : mask(text);
    }
}
