/*
 * Checks how ProcessIncomingIntent reads a saved HTML form from a viewed file and builds the POST
 * body for the form's action. Each test writes a form with module, secmail and email inputs and
 * wraps the file in an ACTION_VIEW intent. It then reads the endpoint, the recipient and the
 * open-request flag from that same instance.
 */
package com.jalrizo.swisspost.android.presentation.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProcessIncomingIntentTest {

    private ProcessIncomingIntent process;

    /**
     * Writes the form to a fresh temp file and keeps the processor in a field, so later assertions
     * see the state left by the most recent form.
     */
    private String postData(String module, String secmail) throws Exception {
        File file = File.createTempFile("safe", ".html");
        Files.write(file.toPath(), ("<form id=\"Sendform\" action=\"https://provider.example/safe\">"
                + "<input name=\"module\" value=\"" + module + "\"><input name=\"secmail\" value=\"" + secmail + "\">"
                + "<input name=\"email\" value=\"r@mailservice.example\"></form>").getBytes());
        process = new ProcessIncomingIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)), "https://main.example");
        return process.processSafeAttachmentIntent(RuntimeEnvironment.getApplication().getContentResolver());
    }

    @Test
    public void messageModuleDropsLineBreaksBeforeEncodingSecmail() throws Exception {
        // &#10; is the HTML entity for a line break. For the message module it is dropped, so A+B,
        // C/D= becomes A%2BBC%2FD%3D once URL-encoded.
        String postData = postData("message", "A+B&#10;C/D=");

        assertTrue(postData.contains("secmail=A%2BBC%2FD%3D&"));
        assertTrue(postData.contains("module=message&"));
        assertTrue(process.isIncaMailSafeOpenRequest());
        assertEquals("https://provider.example/safe", process.getEndpoint());
        assertEquals("r@mailservice.example", process.getRecipientEmail());
    }

    @Test
    public void otherModuleKeepsLineBreaksAndNoSecmailGivesNoRequest() throws Exception {
        assertTrue(postData("attachment", "A&#10;B").contains("secmail=A%0AB&"));

        // An empty secmail gives null and leaves the endpoint at the main URL passed to the
        // constructor.
        assertNull(postData("message", ""));
        assertFalse(process.isIncaMailSafeOpenRequest());
        assertEquals("https://main.example", process.getEndpoint());
    }
}
