/*
 * Hosts the provider's web mail in an AdvancedWebView and decides, each time content is built,
 * which URL to load and with which credentials. createWebViewContent hands the current intent to
 * ProcessIncomingIntent; when that yields safe-file post data, the view is hidden behind a splash
 * screen and the page is loaded, with a Basic Authorization header if a stored password matches
 * the recipient. onPageFinished then posts that data and, on the following load, reveals the view
 * and closes the splash. Otherwise the URL comes from the intent extra, the stored selection or
 * the default provider, with intent or default-account credentials as header. Downloads go through
 * DownloadManager with the WebView's cookies, and a page error for that download URL is ignored.
 */
package com.jalrizo.swisspost.android.presentation.main;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.jalrizo.swisspost.android.R;
import com.jalrizo.swisspost.android.logic.authentication.AuthenticationExecutor;
import com.jalrizo.swisspost.android.persistence.StoreCredentials;
import com.jalrizo.swisspost.android.presentation.accounts.ManageCredentialActivity;
import com.jalrizo.swisspost.android.presentation.login.LoginActivity;
import com.jalrizo.swisspost.android.presentation.misc.AboutActivity;
import com.jalrizo.swisspost.android.presentation.misc.HelpActivity;
import com.jalrizo.swisspost.android.presentation.misc.SplashScreenActivity;
import com.jalrizo.swisspost.android.presentation.providerselection.ProviderSelectionActivity;
import com.jalrizo.swisspost.android.util.Utils;

import im.delight.android.webview.AdvancedWebView;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

public class WebViewActivity extends AppCompatActivity implements AdvancedWebView.Listener {

    private final static String TAG = WebViewActivity.class.getCanonicalName();
    /**
     * Intent extra keys read by createWebViewContent and getProviderUrlFromIntent to log in or
     * pick a provider.
     */
    public final static String  EXTRA_EMAIL ="EXTRA_EMAIL";
    public final static String  EXTRA_PASSWORD ="EXTRA_PASSWORD";
    public final static String  EXTRA_PROVIDED_URL ="EXTRA_PROVIDED_URL";
    /**
     * Static and reassigned on every onCreate, so it always refers to the store built with the
     * latest instance.
     */
    public static StoreCredentials credentialStore;

    // This flag tells whether the View should be reloaded.
    public static boolean isReloadNeeded;

    private static final String HTTP_HEADER_AUTHORIZATION = "Authorization";
    /**
     * One map reused by every buildHeader call, so a header put earlier stays in it for later
     * loads.
     */
    private final Map<String, String> extraHeaders = new HashMap<>();

    private AdvancedWebView m_webView;
    /**
     * Request code shared by starting and finishing the splash; never assigned, so it keeps the
     * default 0 and both calls use the same code.
     */
    private static int SPLASH_ACTIVITY_ID;
    /**
     * True while safe-file data still has to be posted without a login header; cleared once
     * onPageFinished posts it.
     */
    private boolean submitPostDataWithNoAuthentication;
    private String postData;
    private ProcessIncomingIntent processIncomingIntent;

    /**
     * Download URL whose following page error must not replace the page with the error asset.
     */
    private String mDownloadUrlToIgnoreInCaseOfError;

    private final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 200;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Clear all cookies which could have been set before.
        CookieManager.getInstance().removeAllCookie();

        // Window features have to be requested before setContentView, otherwise Android throws.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        // Set up credential store.
        credentialStore = new StoreCredentials(this);
        setContentView(R.layout.web_view_activity);

        m_webView = findViewById(R.id.webView);
        m_webView.setListener(this, this);

        // At this point processIncomingIntent is still null, so getProviderUrlToUse falls back to
        // the intent extra, storage or the default provider; it must be set before
        // createWebViewContent, which dereferences it.
        processIncomingIntent = new ProcessIncomingIntent(getIntent(), getProviderUrlToUse());
        createWebViewContent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reload is cleared only when createWebViewContent loads with credentials, so without them
        // every resume rebuilds the page.
        if (isReloadNeeded) {
            Log.d(TAG, "Web view reload is required because of changes in the settings tabs");
            createWebViewContent();
        }
        // Start the App Center analytics and crash reporting services.
        checkForCrashes();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onNewIntent (Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Built as in onCreate: with no intent in process, the provider URL is looked up anew.
        processIncomingIntent = null;
        processIncomingIntent = new ProcessIncomingIntent(intent, getProviderUrlToUse());
        createWebViewContent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                openAccountManagement();
                return true;
            case R.id.action_about:
                openAbout();
                return true;
            case R.id.help:
                openHelp();
                return true;
            case R.id.action_change_service_provider:
                openChangeServiceProvider();
                return true;
            case R.id.action_login:
                // Clearing the action makes processSafeAttachmentIntent skip the file, so the
                // regular login page is loaded.
                getIntent().setAction(null);
                createWebViewContent();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded so the web view can deliver results of requests it started itself, such as
        // file choosers.
        m_webView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        setTitle(R.string.text_app_loading);
    }

    @Override
    public void onPageFinished(String url) {
        setTitle(R.string.app_name);
        String providerUrlToUse = getProviderUrlToUse();
        // Safe file without matching credentials: the post goes out right after the first page,
        // and with both flags cleared the next finished load reaches the last branch and reveals
        // the view.
        if (submitPostDataWithNoAuthentication){
            processIncomingIntent.setIncaMailSafeOpenRequest(false);
            submitPostDataWithNoAuthentication = false;
            m_webView.postUrl(providerUrlToUse, postData.getBytes());
        } else if (processIncomingIntent.isIncaMailSafeOpenRequest() && !"".equals(postData)) {
            m_webView.postUrl(providerUrlToUse, postData.getBytes());
            processIncomingIntent.setIncaMailSafeOpenRequest(false);
        } else if (!processIncomingIntent.isIncaMailSafeOpenRequest() && !"".equals(postData)){
            // Make the Web view visible again after the splash gets invisible and the content is loaded.
            m_webView.setVisibility(View.VISIBLE);
            finishActivity(SPLASH_ACTIVITY_ID);
        }
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        setTitle(R.string.app_name);
        // Handing a URL to the download manager can also end in an error for that same URL; it is
        // skipped once and the stored URL cleared.
        if (mDownloadUrlToIgnoreInCaseOfError != null && mDownloadUrlToIgnoreInCaseOfError.equals(failingUrl)) {
            mDownloadUrlToIgnoreInCaseOfError = null;
            return;
        }

        Log.d(TAG, "Page error " + errorCode + " " + description + " " + failingUrl);
        m_webView.loadUrl("file:///android_asset/error.html");
    }

    @Override
    public void onDownloadRequested(final String url, String suggestedFilename, final String finalMimeType, String user_agent, long contentLength) {
        final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Check is permission is really granted (needed for Android M).
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !hasPermissions(this, PERMISSIONS)){
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                Utils.printToastsMessage(this, getResources().getString(R.string.text_download_manager_requesting_a_permission));
                ActivityCompat.requestPermissions(this,PERMISSIONS, MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
            } else {
                ActivityCompat.requestPermissions(this,PERMISSIONS, MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
            }
        } else {
            startDownloadManager(url, finalMimeType);
        }

        // Remember the download URL so that an error on it is ignored (see onPageError).
        mDownloadUrlToIgnoreInCaseOfError = url;
    }

    private void startDownloadManager(String url, String finalMimeType) {
        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        Uri Download_Uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(Download_Uri);

        // IncaMail Safe need a session and user cookies for being downloaded.
        String cookie = CookieManager.getInstance().
                getCookie(url);

        Log.d(TAG, "Adding the cookies to the download request");

        // DownloadManager makes its own request, so the WebView's session cookies for the URL are
        // copied into the Cookie header.
        request.addRequestHeader("Cookie", cookie);

        request.allowScanningByMediaScanner();

        // Utils builds the file name from the URL and MIME type; it is used both as notification
        // title and as the name in the public Downloads folder.
        final String filename = Utils.getFileName(url, finalMimeType);

        request.setTitle(filename);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        downloadManager.enqueue(request);
        Utils.printToastsMessage(this, getResources().getString(R.string.text_download_manager_notification));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE: {
                // An empty result array arrives when the request is interrupted, so it counts as
                // denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Utils.printToastsMessage(this, getResources().getString(R.string.text_download_manager_permission_granted));
                } else {
                    Utils.printToastsMessage(this, getResources().getString(R.string.text_download_manager_requesting_a_permission));
                }
                return;
            }
        }
    }

    @Override
    public void onExternalPageRequest(String s) {
        Log.d(TAG, "Web view onExternalPageRequest called: " + s);
    }

    private void createWebViewContent() {
        // Parsing runs first because it may set the open-request flag and replace the endpoint
        // that the rest of this method reads.
        postData = processIncomingIntent.processSafeAttachmentIntent(getContentResolver());

        if (processIncomingIntent.isIncaMailSafeOpenRequest()){
            // Set the View invisible so the user do not see the content build up in real time.
            // It's only visible by calling onPageFinished.
            m_webView.setVisibility(View.GONE);
            Intent splashIntent = new Intent(getBaseContext(), SplashScreenActivity.class);
            startActivityForResult(splashIntent, SPLASH_ACTIVITY_ID);
        } else {
            m_webView.setVisibility(View.VISIBLE);
        }

        //If we open a survey we should not try to post data with the user account.
        Map<String, String> usernameAndPassword = null;
        // The safe file's endpoint is stored as the provider URL, then a password is looked up for
        // the recipient address, lower-cased and trimmed, and only a non-empty one switches the
        // load to an authenticated one.
        if (processIncomingIntent.isIncaMailSafeOpenRequest()) {
            credentialStore.setProviderUrl(processIncomingIntent.getEndpoint());
            submitPostDataWithNoAuthentication = true;
            if (sameUrl(getProviderUrlToUse(), getProviderUrlFromStorage())) {
                //We try to access the corresponding password
                String email = processIncomingIntent.getRecipientEmail();
                //The email may be empty, then the data is sent without identification
                if (email != null && !"".equals(email)) {
                    email = email.toLowerCase().trim();
                    String password = credentialStore.lookupPasswordFromEmail(email);
                    //If the password exist, we are able to access to the online services
                    if (password != null && !"".equals(password)) {
                        //We can access to incaMail webview.
                        usernameAndPassword = buildHeader(email, password);
                        submitPostDataWithNoAuthentication = false;
                    }
                }
            }
        } else if (sameUrl(getProviderUrlToUse(), getProviderUrlFromStorage())) {
            // Intent credentials are applied first, but a stored default account overwrites the
            // header in the shared map when both exist.
            if (getIntent().getStringExtra(EXTRA_EMAIL) != null && getIntent().getStringExtra(EXTRA_PASSWORD) != null) {
                usernameAndPassword = buildHeader(getIntent().getStringExtra(EXTRA_EMAIL),
                        getIntent().getStringExtra(EXTRA_PASSWORD));
            }
            String defaultLoginAccount = credentialStore.getDefaultLoginAccount();
            if (defaultLoginAccount != null) {
                usernameAndPassword = buildHeader(defaultLoginAccount,
                        credentialStore.lookupPasswordFromEmail(defaultLoginAccount));
            }
        }

        String url = getProviderUrlToUse();
        if (usernameAndPassword != null) {
            m_webView.loadUrl(url, usernameAndPassword);
            isReloadNeeded = false;
        } else {
            m_webView.loadUrl(url);
        }
    }


    /**
     * Builds "Basic " plus Base64 of "username:password", for example "user:pass" gives "Basic
     * dXNlcjpwYXNz"; if either argument is null the shared map is returned unchanged, possibly
     * still holding an earlier header.
     */
    private Map <String, String> buildHeader(String username, String password) {
        String authorization = null;
        if ((username != null) && (password != null)) {
            String userPass = username + ":" + password;
            try {
                authorization = "Basic " + new String(new Base64()
                        .encode(userPass.getBytes("UTF-8")));
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "unable to encode authorization header", e);
            }
            extraHeaders.put(HTTP_HEADER_AUTHORIZATION, authorization);
        }
        return extraHeaders;
    }

    private void openLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    private void openAccountManagement() {
        Intent intent = new Intent(getBaseContext(), ManageCredentialActivity.class);
        startActivity(intent);
    }

    private void openChangeServiceProvider() {
        Intent intent = new Intent(this, ProviderSelectionActivity.class);
        startActivity(intent);
        // This activity is finished so that back navigation does not return to a page built for
        // the old provider.
        finish();
    }
    private void openHelp() {
        Intent intent = new Intent(getBaseContext(), HelpActivity.class);
        startActivity(intent);
    }

    private void openAbout() {
        Intent intent = new Intent(getBaseContext(), AboutActivity.class);
        startActivity(intent);
    }

    private void checkForCrashes() {
        // Called from onResume, so the start is attempted on every resume.
        AppCenter.start(getApplication(), "<APP_CENTER_APP_SECRET>", Analytics.class, Crashes.class);
    }

    private static boolean hasPermissions(Context context, String... permissions) {
        // Below Android M permissions are granted at install time, so the method reports true; a
        // null context or array also yields true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M  && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the base url of the provider that is in use, considering the following fallback strategy:
     * 0. If the incoming intent is being processed, return its endpoint.
     * 1. Check if an Intent provided this value. If it is, returns it.
     * 2. Check if the user have one provider selected. If it is, return it.
     * 3. Returns the main Incamail base URL
     *
     * @return the base url of the provider that is in use.
     */
    private String getProviderUrlToUse() {
        String providerUrl = "" ;

        // Once processIncomingIntent exists, which is the case after onCreate, only its endpoint
        // is returned and the later fallbacks are not reached.
        if (processIncomingIntent != null) {
            return processIncomingIntent.getEndpoint();
        } else if (getProviderUrlFromIntent() != null){
            providerUrl = getProviderUrlFromIntent();
        } else if (getProviderUrlFromStorage() != null) {
            providerUrl = getProviderUrlFromStorage();
        } else {
            providerUrl = AuthenticationExecutor.getMainIncamailServiceProvider();
        }
        return providerUrl;
    }

    private String getProviderUrlFromStorage() {
        return credentialStore.getProviderUrl();
    }

    private String getProviderUrlFromIntent() {
        return getIntent().getStringExtra(EXTRA_PROVIDED_URL);
    }

    private boolean sameUrl(String url1, String url2) {
        boolean res = false;
        // remove last '/'
        if((url1 != null) && (url1.length()>0) && (url1.charAt(url1.length()-1)=='/')) {
            url1 = url1.substring(0, url1.length()-1);
        }
        // remove last '/'
        if((url2 != null) && (url2.length()>0) && (url2.charAt(url2.length()-1)=='/')) {
            url2 = url2.substring(0, url2.length()-1);
        }
        if((url1 != null) && url1.equalsIgnoreCase(url2)) {
            res = true;
        }
        return res;
    }

}
