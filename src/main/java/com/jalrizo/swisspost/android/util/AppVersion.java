/*
 * Parses a dotted version into integers and orders versions part by part. A string part that is
 * not a number makes the constructor throw NumberFormatException.
 */
package com.jalrizo.swisspost.android.util;

/**
 * A dotted numeric version such as 5.0.10, compared part by part; a missing part counts as 0.
 */
public class AppVersion implements Comparable<AppVersion> {

    private final int[] parts;

    public AppVersion(String version) {
        String[] texts = version.trim().split("\\.");
        parts = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            parts[i] = Integer.parseInt(texts[i]);
        }
    }

    @Override
    public int compareTo(AppVersion other) {
        // The shorter version is padded with zeros through part, so 6.1 equals 6.1.0 and 6.1.2
        // ranks above 6.1.
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int compared = Integer.compare(part(i), other.part(i));
            if (compared != 0) {
                return compared;
            }
        }
        return 0;
    }

    private int part(int index) {
        return index < parts.length ? parts[index] : 0;
    }
}
