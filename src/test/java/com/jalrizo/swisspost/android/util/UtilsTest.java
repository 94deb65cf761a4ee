/*
 * Checks Utils.getFileName and Utils.isValidEmail. getFileName takes the name from the
 * Content-Disposition header first, and from the URL's fileName parameter when the header is
 * empty.
 */
package com.jalrizo.swisspost.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private static final String URL = "https://provider.example/download?fileName=from%20url.pdf&uuid=1";

    @Test
    public void fileNameComesFromContentDispositionThenUrl() {
        assertEquals("plain.pdf", Utils.getFileName(URL, "attachment; filename=plain.pdf"));
        // In the filename* form, the part after UTF-8'' is percent-decoded and the following size
        // parameter is left out of the name. A plain filename keeps a % sign as written.
        assertEquals("my file.pdf", Utils.getFileName(URL, "attachment; filename*=UTF-8''my%20file.pdf; size=3"));
        assertEquals("from url.pdf", Utils.getFileName(URL, ""));
        assertEquals("quoted name.pdf", Utils.getFileName(URL, "attachment; filename=\"quoted name.pdf\""));
        assertEquals("50% off.pdf", Utils.getFileName(URL, "attachment; filename=50% off.pdf"));
    }

    @Test
    public void pathPartsAreDroppedAndRandomNameIsTheLastResort() {
        // Both slash kinds count as path separators, so only x.pdf is left. A name of .. falls
        // back to IncaMailAttachment- followed by digits.
        assertEquals("x.pdf", Utils.getFileName(URL, "attachment; filename=../dir\\x.pdf"));
        assertEquals("y.pdf", Utils.getFileName("https://provider.example/d?fileName=../../y.pdf&uuid=1", ""));
        assertTrue(Utils.getFileName("https://provider.example/d?id=1", "attachment; filename=..").matches("IncaMailAttachment-\\d+"));
    }

    @Test
    public void emailMustBeValid() {
        assertTrue(Utils.isValidEmail("user@mailservice.example"));
        assertTrue(!Utils.isValidEmail("user@") && !Utils.isValidEmail(""));
    }
}
