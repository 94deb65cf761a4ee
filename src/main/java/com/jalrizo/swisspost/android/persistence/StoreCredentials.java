/*
 * Keeps email accounts as address-to-password pairs in one private preferences store, and the
 * default login address and provider URL in a second one. The Context constructor opens both
 * stores by name, while the other constructor takes them ready-made. Adding the first account
 * makes it the default login; deleting the default clears it, and when exactly one account is left
 * it becomes the default. Every add or delete sets the static flag WebViewActivity.isReloadNeeded.
 */
package com.jalrizo.swisspost.android.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.jalrizo.swisspost.android.presentation.main.WebViewActivity;
import com.jalrizo.swisspost.android.util.Utils;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
  this class provides storage for email credentials
 */
public class StoreCredentials {
    private static final String DEFAULT_EMAIL_LOGIN = "DEFAULT_EMAIL_LOGIN";
    private static final String PROVIDER_URL = "PROVIDER_URL";
    private SharedPreferences sharedPreferences;
    private SharedPreferences defaultEmailLogin;

    public StoreCredentials(SharedPreferences sharedPreferences, SharedPreferences defaultEmailLogin) {
        this.sharedPreferences = sharedPreferences;
        this.defaultEmailLogin = defaultEmailLogin;
    }

    public StoreCredentials(Context context) {
        this(context.getSharedPreferences("accountsPreferences", Context.MODE_PRIVATE),
                context.getSharedPreferences("defaultEmailLogin", Context.MODE_PRIVATE));
    }

    // Kept beside the default login: every key of sharedPreferences is read as an account.
    public String getProviderUrl() {
        return defaultEmailLogin.getString(PROVIDER_URL, null);
    }

    // A null URL removes the stored one.
    public void setProviderUrl(String providerUrl) {
        defaultEmailLogin.edit().putString(PROVIDER_URL, providerUrl).apply();
    }

    /**
     * Hashes the plain password with SHA-1 and compares the hash to the stored one; with a null
     * plain password no hash is taken and the result stays true.
     */
    public static boolean isOldPasswordCorrect(String oldSha1Password, String oldPlainPassword) {
        boolean oldPasswordCorrect = true;
        if (oldPlainPassword != null) {
            try {
                oldPasswordCorrect = Utils.AeSimpleSHA1.SHA1(oldPlainPassword).equals(oldSha1Password);
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                Log.e(StoreCredentials.class.getName(), "error in parsing SHA1 string ", e);
            }
        }
        return oldPasswordCorrect;
    }

    /**
     * The address must not be null. An empty address gives false without a lookup, and with no
     * default stored the stored value is null, so the result is also false.
     */
    public boolean isDefaultLoginAccount(String emailAddress) {
        if (!"".equals(emailAddress)) {
            String result = defaultEmailLogin.getString(DEFAULT_EMAIL_LOGIN, null);
            if (emailAddress.equals(result)) {
                return true;
            }
        }
        return false;
    }

    public String getDefaultLoginAccount() {
       return defaultEmailLogin.getString(DEFAULT_EMAIL_LOGIN, null);
    }

    /**
     * Removes any earlier default and then stores the new address, so only one default address is
     * kept.
     */
    public void makeAccountAsDefaultLogin(String emailAddress) {
        SharedPreferences.Editor editor = defaultEmailLogin.edit();
        editor.remove(DEFAULT_EMAIL_LOGIN).apply();
        editor.putString(DEFAULT_EMAIL_LOGIN, emailAddress).apply();
    }

    public void addCredential(String key, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The check runs before the put, so the store is empty only while the first account is
        // added; adding "a@x" to an empty store makes "a@x" the default.
        if (sharedPreferences.getAll().isEmpty()) makeAccountAsDefaultLogin(key);
        editor.putString(key, value).apply();
        WebViewActivity.isReloadNeeded = true;
    }

    public void deleteCredential(String key) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key).apply();
        // Clears the default when the deleted address was it, so the default never names an
        // account that is gone.
        if (isDefaultLoginAccount(key)) defaultEmailLogin.edit().remove(DEFAULT_EMAIL_LOGIN).apply();
        // After the removal, if exactly one account is left it becomes the default; deleting one
        // of three accounts leaves two and changes nothing here.
        if (getCredentialsList().size() == 1) {
            List<String> emails = new ArrayList<>();
            emails.addAll(WebViewActivity.credentialStore.getCredentialsList().keySet());

            String emailAddress = emails.get(0);
            defaultEmailLogin.edit().putString(DEFAULT_EMAIL_LOGIN, emailAddress).apply();
        }
        WebViewActivity.isReloadNeeded = true;
    }

    /**
     * Builds a new map from every stored key, turning each value into a string with toString.
     */
    public  HashMap<String, String> getCredentialsList() {
        Map<String, ?> items = sharedPreferences.getAll();
        HashMap<String, String> credentialsWithOutDefltAccount = new HashMap<>();
        for (String each : items.keySet()) {
          credentialsWithOutDefltAccount.put(each, items.get(each).toString());
        }
        return credentialsWithOutDefltAccount;
    }

    /**
     * Gives null when no account has this address.
     */
    public String lookupPasswordFromEmail(String email) {
        Map<String, ?> items = sharedPreferences.getAll();
        return (String) items.get(email);
    }

}
