/*
 * Checks that AppVersion compares part by part as numbers, so 5.0.0 < 5.0.10 < 6.0, and that 5
 * equals 5.0.0 because missing parts count as zero.
 */
package com.jalrizo.swisspost.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppVersionTest {

    private static int compare(String first, String second) {
        return new AppVersion(first).compareTo(new AppVersion(second));
    }

    @Test
    public void partsCompareAsNumbersAndMissingPartsCountAsZero() {
        assertTrue(compare("5.0.0", "5.0.10") < 0);
        assertTrue(compare("5.0.10", "6.0") < 0);
        assertTrue(compare("6.0", "5.0.10") > 0);
        assertEquals(0, compare("5", "5.0.0"));
    }
}
