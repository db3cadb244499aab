/*
 * Small working replacement of PatternLockView (com.andrognito.patternlockview), which is not served here:
 * turns a drawn pattern into the digit string and the SHA-1 hash the lock screens store and compare.
 */
package com.andrognito.patternlockview.utils;

import com.andrognito.patternlockview.PatternLockView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public final class PatternLockUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private PatternLockUtils() {
    }

    /**
     * The pattern as the ids of its dots in drawing order, one digit each (id = row * 3 + column,
     * so the top row is 0 1 2 and the bottom row 6 7 8). An empty or null pattern gives "".
     */
    public static String patternToString(PatternLockView patternLockView, List<PatternLockView.Dot> pattern) {
        if (pattern == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (PatternLockView.Dot dot : pattern) {
            builder.append(dot.getId());
        }
        return builder.toString();
    }

    /** Lower-case hex SHA-1 (40 characters) of the UTF-8 bytes of {@link #patternToString}. */
    public static String patternToSha1(PatternLockView patternLockView, List<PatternLockView.Dot> pattern) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hash = digest.digest(patternToString(patternLockView, pattern).getBytes(StandardCharsets.UTF_8));
            char[] out = new char[hash.length * 2];
            for (int i = 0; i < hash.length; i++) {
                out[i * 2] = HEX[(hash[i] >> 4) & 0x0f];
                out[i * 2 + 1] = HEX[hash[i] & 0x0f];
            }
            return new String(out);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-1 is not available", e);
        }
    }
}
