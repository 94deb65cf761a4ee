/*
 * Reads an HTML form passed through a VIEW intent's content URI and copies its input values into
 * an IncaMailSafe with Jsoup. It then turns those values into a URL-encoded request string.
 * processSafeAttachmentIntent is the entry point and calls parseHtmlContent. When a non-empty
 * secmail is found, it records that the intent is a safe-open request and stores the recipient
 * email, and the getters expose both afterwards. The endpoint given to the constructor is used as
 * the base URI for the parse.
 */
package com.jalrizo.swisspost.android;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

class ProcessIncomingIntent {


    private static final String TAG = ProcessIncomingIntent.class.getName();

    /**
     * Each name is looked up with getField on IncaMailSafe, so each must match a public field
     * there. Because a HashSet is iterated, the order of parameters in the request string is not
     * fixed.
     */
    private final Set<String> keywords = new HashSet<>(Arrays.asList("secmail", "email", "module", "op", "type", "uilang", "from","senderoption"));

    private Intent intent;
    private boolean isIncaMailSafeOpenRequest = false;
    private String recipientEmail;
    private String endpoint = null;

    ProcessIncomingIntent(Intent intent, String endpoint) {
        this.intent = intent;
        this.endpoint = endpoint;
    }


    /**
     * Returns null unless the action is VIEW, the intent has data and the parsed secmail is
     * non-empty. Any exception from opening the stream, reflection or encoding is logged, and the
     * method then also returns null.
     */
    String processSafeAttachmentIntent(ContentResolver contentResolver) {

        Intent intent = getIntent();
        String action = intent.getAction();

        String postRequest = null;

        if (Intent.ACTION_VIEW.equals(action)) {

            Uri data = intent.getData();
            if (data != null) {
                try {

                    InputStream is = contentResolver.openInputStream(data);
                    IncaMailSafe safe = parseHtmlContent(is);

                    // A missing secmail input yields "" from attr, and encoding "" stays "", so
                    // this check rejects forms without that field.
                    if (safe != null && !safe.getSecmail().equals("")) {
                        isIncaMailSafeOpenRequest = true;
                        recipientEmail = safe.getEmail();
                        StringBuilder reqStringBuilder = new StringBuilder();
                        Class<IncaMailSafe> incamailSafe = IncaMailSafe.class;
                        for (String keyword : keywords) {
                            Field field = incamailSafe.getField(keyword);
                            // secmail is encoded when parsed; the other values are encoded here.
                            Object value = field.get(safe);
                            reqStringBuilder.append(keyword).append("=").append("secmail".equals(keyword) ? value : URLEncoder.encode(String.valueOf(value), "UTF-8")).append("&");
                        }
                        safe.setPostRequest(reqStringBuilder.toString());
                        postRequest = reqStringBuilder.toString();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Unable to parse document ", e);
                }
            }
        }
        return postRequest;
    }

    /**
     * Each value comes from select(...).attr(...), which gives "" when nothing matches, so absent
     * inputs become empty strings. On IOException the safe is returned with whatever was set
     * before the failure.
     */
    private IncaMailSafe parseHtmlContent(InputStream htmlString) {
        IncaMailSafe safe = new IncaMailSafe();
        try {
            Document doc = Jsoup.parse(htmlString, "UTF-8", endpoint);
            safe.setModule(doc.select("input[name=module]").attr("value"));

            if (safe.module != null && safe.module.contains("message")) {
                // For modules whose name contains "message", CR and LF are removed before
                // encoding, so "ab\ncd" becomes "abcd". Other modules keep their line breaks,
                // which URLEncoder turns into %0A and %0D.
                safe.setSecmail(URLEncoder.encode(doc.select("input[name=secmail]").attr("value").replace("\n", "").replace("\r", ""), "UTF-8"));

            } else {
                safe.setSecmail(URLEncoder.encode(doc.select("input[name=secmail]").attr("value"), "UTF-8"));
            }


            safe.setEmail(doc.select("input[name=email]").attr("value"));
            safe.setOp(doc.select("input[name=op]").attr("value"));
            safe.setType(doc.select("input[name=type]").attr("value"));
            safe.setUilang(doc.select("input[name=uilang]").attr("value"));
            safe.setFrom(doc.select("input[name=from]").attr("value"));
            // The post target is the action attribute of the form with id Sendform, not an input
            // value.
            safe.setPost(doc.select("form[id=Sendform]").attr("action"));

        } catch (IOException e) {
            Log.d(TAG, "error on passing legacy Safe base64 String.", e);
        }
        return safe;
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

    /**
     * Lets a caller clear or set the flag after a request has been handled, since
     * processSafeAttachmentIntent only ever sets it to true.
     */
    void setIncaMailSafeOpenRequest(boolean incaMailSafeOpenRequest) {
        isIncaMailSafeOpenRequest = incaMailSafeOpenRequest;
    }
}
