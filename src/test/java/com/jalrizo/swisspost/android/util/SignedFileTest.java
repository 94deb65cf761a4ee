/*
 * Checks SignedFile on a provider list signed with MailServiceStandIn.sign. verifyIntegrity
 * accepts the signer.p12 key and the signed text is then returned unchanged. It refuses keys of
 * another or a similar organisation, a key from an untrusted CA, and signed data with one altered
 * byte.
 */
package com.jalrizo.swisspost.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import mailservice.MailServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The stand-in's CA is trusted through the trust store the tests run with.
 */
@RunWith(RobolectricTestRunner.class)
public class SignedFileTest {

    private static final String LIST = "{\"imServiceProviders\":[]}";

    /**
     * Signs the fixed empty list, encoded as UTF-8, with the given key store and wraps the result.
     */
    private static SignedFile signedWith(Path keyStore) throws Exception {
        return new SignedFile(MailServiceStandIn.sign(LIST.getBytes(StandardCharsets.UTF_8), keyStore));
    }

    @Test
    public void acceptsListSignedByTheTrustedSigner() throws Exception {
        SignedFile file = signedWith(MailServiceStandIn.DIRECTORY.resolve("signer.p12"));

        assertTrue(file.verifyIntegrity());
        assertEquals(LIST, file.getContentAsString());
    }

    @Test
    public void refusesOtherOrganisationUntrustedCaAndTampering() throws Exception {
        assertFalse(signedWith(Paths.get("src/test/resources/keys/other-organisation-signer.p12")).verifyIntegrity());
        assertFalse(signedWith(Paths.get("src/test/resources/keys/similar-organisation-signer.p12")).verifyIntegrity());
        assertFalse(signedWith(Paths.get("src/test/resources/keys/untrusted-signer.p12")).verifyIntegrity());

        byte[] data = MailServiceStandIn.sign(LIST.getBytes(StandardCharsets.UTF_8), MailServiceStandIn.DIRECTORY.resolve("signer.p12"));
        // ISO-8859-1 maps each byte to one char, so the index found in the text is the same index
        // in the byte array. Overwriting the first byte of imServiceProviders changes the signed
        // content.
        String text = new String(data, StandardCharsets.ISO_8859_1);
        data[text.indexOf("imServiceProviders")] = 'X';
        assertFalse(new SignedFile(data).verifyIntegrity());
    }
}
