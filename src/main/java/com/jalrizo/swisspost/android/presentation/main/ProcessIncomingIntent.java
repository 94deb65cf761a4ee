/*
 * Turns an incoming view intent that points at a saved HTML safe file into the form data needed to
 * open it online. processSafeAttachmentIntent reads the intent's content URI through the given
 * ContentResolver, parseHtmlContent pulls the form inputs and the form action out with jsoup, and
 * the fields are joined into a URL-encoded query string. A usable file also sets the open-request
 * flag, records the recipient address and replaces the endpoint with the form action, so the
 * getters only reflect the file after processSafeAttachmentIntent has run.
 */
package com.jalrizo.swisspost.android.presentation.main;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.jalrizo.swisspost.android.IncaMailSafe;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

class ProcessIncomingIntent {
    private final static String TAG = ProcessIncomingIntent.class.getCanonicalName();
    private static final String APP_SETTINGS_ENDPOINT = "endpoint";
    private String endpoint;
    private boolean isIncaMailSafeOpenRequest = false;
    private String recipientEmail;

    private Intent intent;
    /**
     * Names of IncaMailSafe fields that are copied into the post string by reflection; getField
     * only finds public fields, and HashSet has no fixed iteration order, so the order of
     * parameters in the result is unspecified.
     */
    private final Set<String> keywords = new HashSet<>(
            Arrays.asList("secmail", "email", "module", "op", "type", "uilang", "from", "senderoption"));

    ProcessIncomingIntent(Intent intent, String endpoint) {
        this.intent = intent;
        this.endpoint = endpoint;
    }

    /**
     * Returns null unless the intent is ACTION_VIEW with data and the parsed secmail is non-empty;
     * an exception while opening, parsing or reflecting is logged and also leaves the result null.
     */
    String processSafeAttachmentIntent(ContentResolver resolver){
        String postRequest = null;
        Intent intent = getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action) ){
            Uri data = intent.getData();
            try {
                if (data != null) {
                InputStream inputStream = resolver.openInputStream(data);
                //Lets's try to parse content as HTML
                IncaMailSafe safe = parseHtmlContent(inputStream);
                if (safe != null && !safe.getSecmail().equals("")) {
                    setIncaMailSafeOpenRequest(true);
                    recipientEmail = safe.getEmail();
                    //We set the endpoint with the one provided in the html file.
                    endpoint = safe.post;
                    StringBuilder builder = new StringBuilder();
                    for (String keyword: keywords) {
                        Field declaredField = IncaMailSafe.class.getField(keyword);
                        // secmail is encoded when parsed; the other values are encoded here.
                        Object value = declaredField.get(safe);
                        builder.append(keyword).append("=").append("secmail".equals(keyword) ? value : URLEncoder.encode(String.valueOf(value), "UTF-8")).append("&");
                    }
                    safe.setPostRequest(builder.toString());
                    // Set post data
                    postRequest = builder.toString();
                }
                }
            } catch (Exception e) {
                Log.e(TAG, "Unable to parse document ", e);
            }
        }
        return postRequest;
    }

    private IncaMailSafe parseHtmlContent(InputStream inputStream) {
        IncaMailSafe safe = new IncaMailSafe();
        try {
            // The current endpoint serves as jsoup's base URI; attr on a selection with no match
            // returns an empty string, so missing inputs become empty values rather than null.
            Document doc = Jsoup.parse(inputStream, "UTF-8", endpoint);
            safe.setModule(doc.select("input[name=module]").attr("value"));
            if (safe.module != null && safe.module.contains("message")) {
                // For message modules, line breaks are stripped before encoding; otherwise they
                // stay and are encoded as %0A and %0D.
                safe.setSecmail(URLEncoder.encode(doc.select("input[name=secmail]").attr("value").replace("\n", "").replace("\r", ""), "UTF-8"));
            } else {
                safe.setSecmail(URLEncoder.encode(doc.select("input[name=secmail]").attr("value"), "UTF-8"));
            }
            safe.setEmail(doc.select("input[name=email]").attr("value"));
            safe.setOp(doc.select("input[name=op]").attr("value"));
            safe.setType(doc.select("input[name=type]").attr("value"));
            safe.setUilang(doc.select("input[name=uilang]").attr("value"));
            safe.setFrom(doc.select("input[name=from]").attr("value"));
            safe.setPost(doc.select("form[id=Sendform]").attr("action"));
        } catch (IOException e) {
            // On a read error the object is returned with whatever fields were set before the
            // failure.
            Log.d(TAG, "error on passing legacy Safe base64 String.", e);
        }
        return safe;
    }

    public String getEndpoint() {
        return endpoint;
    }

    
    private Intent getIntent() {
        return intent;
    }


    boolean isIncaMailSafeOpenRequest() {
        return isIncaMailSafeOpenRequest;
    }
    

    String getRecipientEmail() {
        return recipientEmail;
    }


    void setIncaMailSafeOpenRequest(boolean incaMailSafeOpenRequest) {
        isIncaMailSafeOpenRequest = incaMailSafeOpenRequest;
    }

}
