package com.jalrizo.swisspost.android.util;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    private final static Pattern FILE_NAME_IN_CONTENT_DISPOSITION =
            Pattern.compile("filename\\s*=\\s*([^;]+)($|;)");

    /**
     * Accepts both "filename=" and "filename*=" with an optional "UTF-8''" prefix. Group 2 is the
     * value up to the next ';', without the double quotes of a quoted value. For example,
     * "attachment; filename*=UTF-8''a%20b.pdf" gives "a%20b.pdf".
     */
    private final static Pattern FILE_NAME_IN_CONTENT_DISPOSITION2 =
            Pattern.compile("filename[\\s|\\*]*=\\s*(UTF\\-8\\'\\'){0,1}\"?([^;\"]+)\"?($|;)");


    /**
     * Validate email address
     * @param email string to be checked
     * @return true if email match to a valid regex, false else
     */
    public static boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void printToastsMessage(Activity ctx, CharSequence errorMsg){
        Toast.makeText(ctx.getApplicationContext(), errorMsg,
                Toast.LENGTH_LONG).show();
    }


    /**
     * Precondition: contentDisposition is non-null, since Pattern.matcher throws
     * NullPointerException on null. Returns null if no usable name is found.
     */
    public static String fileNameFromContentDisposition(String contentDisposition){
        Matcher matcher = FILE_NAME_IN_CONTENT_DISPOSITION2.matcher(contentDisposition);

        String result = null;

        if (matcher.find()){
            result = matcher.group(2);
        }

        if (result != null){
            try {
                result = URLDecoder.decode(result);
            } catch (IllegalArgumentException e) {
                // A '%' that starts no escape, as in "50% off.pdf": the name is kept as given.
            }
        }

        return baseName(result);
    }

    /**
     * Keeps only the part after the last '/' or '\'. For example, "../x\a.txt" becomes "a.txt".
     * Names that end up empty, ".", or ".." are rejected with null.
     */
    private static String baseName(String name) {
        if (name == null) {
            return null;
        }
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (base.isEmpty() || base.equals(".") || base.equals("..")) {
            return null;
        }
        return base;
    }

    public static String getFileName(String url, String contentDisposition){
        String fileName = fileNameFromContentDisposition(contentDisposition);

        try {
            if ((fileName == null) && (url != null) && (!url.isEmpty())){
                String decodedUrl = URLDecoder.decode(url, "UTF-8");

                // Takes the text between "fileName=" and the last "&uuid". If either is absent,
                // fileName stays null.
                if (decodedUrl.contains("fileName=")) {
                    fileName = decodedUrl.substring(decodedUrl.indexOf("fileName=") + ("fileName=").length(), decodedUrl.lastIndexOf("&uuid"));
                }
            }
        }
        catch (Exception ex) {}

        fileName = baseName(fileName);

        // The fallback suffix is an integer from 1 to 100, so repeated fallbacks can produce the
        // same name.
        return (fileName != null) ? fileName : "IncaMailAttachment-" + (int) (Math.random() * 100.0 + 1.0);

    }

    public static class AeSimpleSHA1
    {
        public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
            MessageDigest md = null;
            byte[] res = new byte[0];
            byte[] textBytes = null;
            try {
                textBytes = text.getBytes("UTF-8");
                md = MessageDigest.getInstance("SHA-1");
            }
            catch(NoSuchAlgorithmException | UnsupportedEncodingException ex) {
                Log.e(Utils.class.getName(), "error in parsing SHA1 string ",ex);
            }

            if (md != null){
                res = md.digest(textBytes);
            }
            // Base64.DEFAULT ends the output with a newline. A 20-byte SHA-1
            // digest gives 28 characters plus '\n'.
            return Base64.encodeToString(res, Base64.DEFAULT);
        }
    }
}
