package com.jalrizo.swisspost.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import com.jalrizo.swisspost.android.persistence.StoreCredentials;
import com.jalrizo.swisspost.android.presentation.accounts.ManageCredentialActivity;
import com.jalrizo.swisspost.android.presentation.misc.SplashScreenActivity;
import com.jalrizo.swisspost.android.util.IncaMailEnvironment;
import com.jalrizo.swisspost.android.util.IncaMailEnvironment.ChangeEnvironmentListener;
import com.jalrizo.swisspost.android.util.Utils;

import im.delight.android.webview.AdvancedWebView;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.utils.HockeyLog;

import org.apache.commons.codec.binary.Base64;

public class WebViewActivity extends AppCompatActivity implements AdvancedWebView.Listener {
    private static final String TAG = WebViewActivity.class.getName();
    private static final String PREFS_NAME = "accountsPreferences";
    private static final String PREFS_LOGIN_NAME = "defaultEmailLogin";
    private static final String HTTP_HEADER_AUTHORIZATION = "Authorization";
    private final Map<String, String> extraHeaders = new HashMap<String, String>();
    /**
     * Static and recreated in every onCreate; the account fragments reach it through this field,
     * so it is null until this activity has been created once.
     */
    public static StoreCredentials credentialStore;
    private static int SPLASH_ACTIVITY_ID = 0;
    private AdvancedWebView m_webView;
    private String postData;
    private ProcessIncomingIntent processIncomingIntent;
    // flag determining if data should be sent to
    // the endpoint with no authentication
    private boolean submitPostDataWithNoAuthentication;
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 200;
    // reload the web view in case some new settings are creating in the add accounts tabs
    public static boolean isReloadNeeded = false;

    private ChangeEnvironmentListener mChangeEnvironmentListener = new ChangeEnvironmentListener() {

        @Override
        public void changedEnvironment(IncaMailEnvironment currentEnvironment) {
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts each creation without cookies from an earlier session; downloads later read
        // cookies from this manager.
        CookieManager cookieMgr=CookieManager.getInstance();
        cookieMgr.removeAllCookie();

        // requestFeature must run before setContentView, otherwise the framework throws; keep this
        // ahead of the layout call.
        this.getWindow().requestFeature(Window.FEATURE_PROGRESS);

        SharedPreferences storedPrefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences storedDefaultLogin = this.getSharedPreferences(PREFS_LOGIN_NAME,
                Context.MODE_PRIVATE);
        credentialStore = new StoreCredentials(storedPrefs, storedDefaultLogin);

        /*
         * Setup the views
         */
        // Set the main content layer
        setContentView(R.layout.web_view_activity);

        // initialize member variables
        m_webView = findViewById(R.id.webView);
        // register this activity as listener to handle http callbacks
        // like onPageStarted() and onPageFinished(...)
        m_webView.setListener(this, this);

        // Built from the launch intent and the endpoint current at creation; onNewIntent builds
        // it again.
        processIncomingIntent = new ProcessIncomingIntent(getIntent(), IncaMailEnvironment.getCurrentEnvironment().getEndpoint());

        this.createWebViewContent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isReloadNeeded) {
            Log.d(TAG, "Web view reload is required because of changes in the settings tabs");
            this.createWebViewContent();
        }
        checkForCrashes();
        // Registered only while resumed and removed again in onPause.
        IncaMailEnvironment.addListenerChangeEnvironmentListener(mChangeEnvironmentListener);
    }

    @Override
    protected void onPause() {
        IncaMailEnvironment.removeListenerChangeEnvironmentListener(mChangeEnvironmentListener);
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the launch intent, and is processed like it.
        setIntent(intent);
        processIncomingIntent = new ProcessIncomingIntent(intent, IncaMailEnvironment.getCurrentEnvironment().getEndpoint());
        this.createWebViewContent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                openSettings();
                return true;
            case R.id.action_about:
                openAbout();
                return true;
            case R.id.help:
                openHelp();
                return true;
            case R.id.action_environments:
                openEnvironments();
                return true;
            case R.id.action_login:
                // clean up action, in case
                this.getIntent().setAction(null);
                // Reloads only when accounts exist and one is the default; otherwise the settings
                // screen opens.
                if (credentialStore != null) {
                    if (!credentialStore.getCredentialsList().isEmpty()) {
                        if (credentialStore.getDefaultLoginAccount() != null) {
                            this.createWebViewContent();
                        } else {
                            // set default login not enabled
                            Utils.printToastsMessage(WebViewActivity.this,
                                    getResources().getString(R.string.text_menu_default_login_account));
                            openSettings();
                        }
                    } else {
                        // open account screen
                        openSettings();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        m_webView.onActivityResult(requestCode, resultCode, intent);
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
        setTitle(R.string.text_app_name);

        // Safe-open sequence: the first page finish after the GET posts postData to the endpoint.
        // The finish of that POST, with the request flag now cleared, reaches the last branch,
        // which shows the web view and closes the splash screen. With empty postData and no
        // safe-open request, nothing happens here.
        String endPoint = IncaMailEnvironment.getCurrentEnvironment().getEndpoint();
        // 1st time is loaded, collecting the data from the external app
        if (submitPostDataWithNoAuthentication) {
            // submit the data to the service endpoint
            processIncomingIntent.setIncaMailSafeOpenRequest(false);
            // Cleared before posting so the page finish caused by this POST does not post the same
            // data again.
            submitPostDataWithNoAuthentication = false;
            m_webView.postUrl(endPoint, postData.getBytes());

            // if there is an IncaMailSafeOpen request
        } else if (processIncomingIntent.isIncaMailSafeOpenRequest() && !"".equals(postData)) {
            // submit the data to the service endpoint
            m_webView.postUrl(endPoint, postData.getBytes());
            // Cleared so the next page finish, the one caused by this POST, takes the branch that
            // reveals the web view.
            processIncomingIntent.setIncaMailSafeOpenRequest(false);

            // not processing any further actions if there is not
            // IncaMailSafeOpen request
        } else if (!processIncomingIntent.isIncaMailSafeOpenRequest() && !"".equals(postData)) {
            // already loaded, do not proceed anymore
            // let the WebViewActivity visible and close the Splash screen
            m_webView.setVisibility(View.VISIBLE);
            // making sure to close the Splash screen
            finishActivity(SPLASH_ACTIVITY_ID);
        }
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        Log.d(TAG, "Page error " + errorCode + " " + description + " " + failingUrl);
        m_webView.loadUrl("file:///android_asset/error.html");
    }

    @Override
    public void onDownloadRequested(final String url, String userAgent, String contentDisposition,
                                    String mimetype, long contentLength) {

        String[] PERMISSIONS = new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        // On API 23+ the download is not started when the permission is missing. The result
        // handler only shows a toast, so the user has to tap the download again after granting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasPermissions(WebViewActivity.this, PERMISSIONS)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    WebViewActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // a message giving the reason why the permission is requested
                Utils.printToastsMessage(this,
                        getResources().getString(R.string.text_download_manager_requesting_a_permission));
                // Both branches request the same permission; this one shows the rationale toast
                // first.
                ActivityCompat.requestPermissions(WebViewActivity.this,
                        PERMISSIONS,
                        MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
            } else {
                // request the permission, the result is delivered to onRequestPermissionsResult
                ActivityCompat.requestPermissions(WebViewActivity.this, PERMISSIONS, MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
            }
        } else {
            // Below API 23 the permission is granted at install time.
            startDownloadManager(url, contentDisposition);
        }

    }

    /**
     * The cookies are copied from the web view because DownloadManager issues its own request
     * outside the web view's session.
     */
    private void startDownloadManager(String url, String contentDisposition) {
        DownloadManager downloadManager;
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        Uri Download_Uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(Download_Uri);

        // append the cookies
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(url);
        Log.d(TAG, "Adding the cookies to the download request");
        request.addRequestHeader("Cookie", cookies);

        // Let the media scanner pick up the downloaded file
        request.allowScanningByMediaScanner();
        //Set the local destination for the downloaded file to the public downloads directory
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, Utils.getFileName(url, contentDisposition));

        // Uses the same file name as the destination, so the title and the saved file match.
        String title = getString(R.string.download_manager_title) + " " + Utils.getFileName(url, contentDisposition);
        request.setTitle(title);

        // Make the download notification visible to the user while the download is in progress and
        // when the download is completed.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        downloadManager.enqueue(request);
        Utils.printToastsMessage(this,
                getResources().getString(R.string.text_download_manager_notification));

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE: {
                // if request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, inform the user
                    Utils.printToastsMessage(this,
                                getResources().getString(R.string.text_download_manager_permission_granted));
                } else {
                    // the permission was denied
                    Utils.printToastsMessage(this,
                            getResources().getString(R.string.text_download_manager_requesting_a_permission));
                }
                return;
            }
        }

    }

    @Override
    public void onExternalPageRequest(String url) {
        Log.d(TAG, "Web view onExternalPageRequest called: " + url);
    }

    /**
     * Order matters: postData and the safe-open flag must be set before loading, because
     * onPageFinished reads both when the load completes.
     */
    private void createWebViewContent() {
        // get the postData and replace with the value of the incoming URI in case
        // of an INTENT_SAFEOPEN request. In case of a pure INTENT_VIEW or empty Intent remove the content of postData
        postData = processIncomingIntent.processSafeAttachmentIntent(getContentResolver());

        // check with the incomingIntent to start the Splash screen or load the web view
        if (processIncomingIntent.isIncaMailSafeOpenRequest()) {
            // Stays hidden behind the splash screen until onPageFinished makes it visible after
            // the data has been posted.
            m_webView.setVisibility(View.GONE);
            // Started with request code SPLASH_ACTIVITY_ID so that
            // finishActivity(SPLASH_ACTIVITY_ID) in onPageFinished can close it.
            Intent i = new Intent(getBaseContext(), SplashScreenActivity.class);
            // force to close the Splash screen in case the date is sent (in onPageFinished)
            startActivityForResult(i, SPLASH_ACTIVITY_ID);
        } else {
            m_webView.setVisibility(View.VISIBLE);
        }

        Map<String, String> headers = null;

        if (processIncomingIntent.isIncaMailSafeOpenRequest()) {
            // add the login credential for InCaMail service endpoint
            String recipient = processIncomingIntent.getRecipientEmail();
            // normalize email
            if (recipient != null && !"".equals(recipient)) {
                recipient = recipient.toLowerCase().trim();
            }
            String password = credentialStore.lookupPasswordFromEmail(recipient);
            // An empty password means no stored account for the recipient. The page then loads
            // without credentials and onPageFinished posts the data unauthenticated.
            if (!"".equals(password)) {
                headers = buildHeader(recipient, password);
            } else {
                // password was not found, post data to endpoint
                submitPostDataWithNoAuthentication = true;
            }
        } else {
            // adding authorization for SAFEVIEW the default account
            Map<String, String> saveStoredValues = credentialStore.getCredentialsList();
            // If more than one entry counts as default, the last one iterated supplies the header.
            for (Map.Entry<String, String> entry : saveStoredValues.entrySet()) {
                String email = entry.getKey();
                if (credentialStore.isDefaultLoginAccount(email)) {
                    headers = buildHeader(email, entry.getValue());
                }
            }
        }
        String endpoint = IncaMailEnvironment.getCurrentEnvironment().getEndpoint();

        Log.d(TAG, "Loading url " + endpoint);
        // Headers are null when there is no default account or no password for the recipient. In
        // that case isReloadNeeded stays set, so the next onResume loads again.
        if (headers != null) {
            m_webView.loadUrl(endpoint, headers);
            isReloadNeeded = false;
        } else {
            m_webView.loadUrl(endpoint);
        }
    }

    /**
     * Method to add the Basic Authorization to HTTP header
     */
    private Map<String, String> buildHeader(String email, String password) {
        if (email != null && password != null) {
            String emailAndPassword = email + ":" + password;
            String encodedAuthorization = null;

            try {
                String BASIC_AUTHORIZATION_HEADER = "Basic ";
                encodedAuthorization = BASIC_AUTHORIZATION_HEADER
                        + new String(new Base64().encode(emailAndPassword.getBytes("UTF-8")));

            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this is not expected to
                // run. If it did, the header value stored would be null.
                Log.e(TAG, "unable to encode authorization header", e);
            }
            extraHeaders.put(HTTP_HEADER_AUTHORIZATION, encodedAuthorization);
        }
        return extraHeaders;
    }

    private void openSettings() {
        Intent intent = new Intent(this.getBaseContext(), ManageCredentialActivity.class);
        this.startActivity(intent);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void openHelp() {
        Intent intent = new Intent(this.getBaseContext(), HelpActivity.class);
        this.startActivity(intent);
    }

    private void openAbout(){
        Intent intent = new Intent(this.getBaseContext(), AboutActivity.class);
        this.startActivity(intent);
    }


    private void openEnvironments(){
    }


    private void checkForCrashes() {
        HockeyLog.setLogLevel(Log.DEBUG);
        CrashManager.register(this);
    }

    //check if write permission is granted
    private static boolean hasPermissions(Context context, String... permissions) {
        // Below Android M, or with a null context or permission list, this reports everything as
        // granted.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

}
