/*
 * Keeps the ASCII letters and digits among the string's UTF-8 bytes and writes each other byte as
 * %XX, so "a b" becomes "a%20b".
 */
package com.elvovia.ad.internal;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;

// 檔名可用之字串: [A-Za-z0-9] 以外之字元以 UTF-8 percent-encoding
public class StringNormalizer {
    @NonNull
    public static String normalize(@NonNull String s) {
        final StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            if ((b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9')) {
                sb.append((char) b);
            } else {
                // Masking turns negative non-ASCII bytes into 128–255, so exactly two hex digits
                // follow.
                sb.append(String.format("%%%02X", b & 0xff));
            }
        }
        return sb.toString();
    }
}
