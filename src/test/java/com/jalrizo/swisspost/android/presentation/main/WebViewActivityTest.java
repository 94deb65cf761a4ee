/*
 * Drives WebViewActivity under Robolectric with the PostRecordingWebView shadow. The tests check
 * which URL the web view loads and which Basic Authorization header goes with it, how the menu,
 * page errors and downloads behave, and the two-step flow for a viewed safe-attachment HTML file.
 * Provider URLs and credentials go into StoreCredentials before open is called, since what the
 * activity loads depends on the store at setup. open can run several times in one test, and each
 * call replaces activity and webView with the newest instance.
 */
package com.jalrizo.swisspost.android.presentation.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalrizo.swisspost.android.R;
import com.jalrizo.swisspost.android.persistence.StoreCredentials;
import com.jalrizo.swisspost.android.presentation.accounts.ManageCredentialActivity;
import com.jalrizo.swisspost.android.presentation.misc.AboutActivity;
import com.jalrizo.swisspost.android.presentation.misc.HelpActivity;
import com.jalrizo.swisspost.android.presentation.misc.SplashScreenActivity;
import com.jalrizo.swisspost.android.presentation.providerselection.ProviderSelectionActivity;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import java.io.File;
import java.nio.file.Files;

import okhttp3.Credentials;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostRecordingWebView.class)
public class WebViewActivityTest {

    private static final String PROVIDER = "http://127.0.0.1:18089/provider-a";

    private Application application;
    private StoreCredentials store;
    private ActivityController<WebViewActivity> controller;
    private WebViewActivity activity;
    private WebView webView;

    @Before
    public void keepAppCenterOffTheNetwork() {
        // Switched off before any activity is built, so the AppCenter start that the activity
        // performs sends no requests.
        AppCenter.setNetworkRequestsAllowed(false);
        application = RuntimeEnvironment.getApplication();
        store = new StoreCredentials(application);
    }

    private void open(Intent intent) {
        // setup() takes the activity through create, start and resume, so the first load and its
        // headers are already recorded when this returns.
        controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    /**
     * Reads the header from the extra headers of the last loadUrl call. The result is null when
     * that load passed no headers.
     */
    private String authorization() {
        return shadowOf(webView).getLastAdditionalHttpHeaders() == null ? null
                : shadowOf(webView).getLastAdditionalHttpHeaders().get("Authorization");
    }

    @Test
    public void loadsStoredProviderWithDefaultAccountAndStartsCrashReporting() {
        store.setProviderUrl(PROVIDER);
        store.addCredential("default@mailservice.example", "secret");
        open(new Intent(application, WebViewActivity.class));

        assertEquals(PROVIDER, shadowOf(webView).getLastLoadedUrl());
        assertEquals(Credentials.basic("default@mailservice.example", "secret"), authorization());
        assertTrue(AppCenter.isConfigured());
        assertTrue(Analytics.isEnabled().get() && Crashes.isEnabled().get());
    }

    /**
     * Precedence traced in order. With no stored account, the login extras give the header. Once a
     * default account exists, it wins over the extras. An EXTRA_PROVIDED_URL other than the stored
     * provider drops the header. With no stored provider, the bare host is loaded.
     */
    @Test
    public void authorizationComesFromLoginOrDefaultAccountOfStoredProviderOnly() {
        Intent fromLogin = new Intent(application, WebViewActivity.class)
                .putExtra(WebViewActivity.EXTRA_EMAIL, "login@mailservice.example")
                .putExtra(WebViewActivity.EXTRA_PASSWORD, "typed");
        // The trailing slash is kept in the loaded URL, so the stored value is loaded as stored.
        store.setProviderUrl(PROVIDER + "/");
        open(fromLogin);
        assertEquals(PROVIDER + "/", shadowOf(webView).getLastLoadedUrl());
        assertEquals(Credentials.basic("login@mailservice.example", "typed"), authorization());

        store.addCredential("default@mailservice.example", "secret");
        open(fromLogin);
        assertEquals(Credentials.basic("default@mailservice.example", "secret"), authorization());

        open(new Intent(fromLogin).putExtra(WebViewActivity.EXTRA_PROVIDED_URL, "http://127.0.0.1:18089/provider-b"));
        assertEquals("http://127.0.0.1:18089/provider-b", shadowOf(webView).getLastLoadedUrl());
        assertNull(authorization());

        store.setProviderUrl(null);
        open(new Intent(application, WebViewActivity.class));
        assertEquals("http://127.0.0.1:18089", shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * The four items are clicked in order, and each must start the screen at the same index. After
     * the clicks the activity is finishing, and the login item then reloads the bare host.
     */
    @Test
    public void menuOpensEachScreenAndLoginReloads() {
        open(new Intent(application, WebViewActivity.class));
        int[] items = {R.id.action_settings, R.id.action_about, R.id.help, R.id.action_change_service_provider};
        Class<?>[] screens = {ManageCredentialActivity.class, AboutActivity.class, HelpActivity.class, ProviderSelectionActivity.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        assertTrue(activity.isFinishing());

        // Loading about:blank first makes sure the last recorded load comes from the login item.
        webView.loadUrl("about:blank");
        shadowOf(activity).clickMenuItem(R.id.action_login);
        assertEquals("http://127.0.0.1:18089", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pageErrorShowsErrorPageAndTitleFollowsLoading() throws Exception {
        open(new Intent(application, WebViewActivity.class));
        client().onPageStarted(webView, PROVIDER, null);
        assertEquals(application.getString(R.string.text_app_loading), activity.getTitle().toString());

        // An error swaps in the bundled error page and restores the app name as the title.
        client().onReceivedError(webView, -2, "host lookup", PROVIDER);

        assertEquals("file:///android_asset/error.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(application.getString(R.string.app_name), activity.getTitle().toString());
        // Throws if error.html is not among the app's assets, so the URL asserted above names a
        // real file.
        application.getAssets().open("error.html").close();
    }

    /**
     * Builds a text/html ACTION_VIEW intent for a temp file holding a Sendform form that posts to
     * PROVIDER/safe. The email is in mixed case, unlike the lower-case accounts stored below.
     */
    private Intent viewSafeFile(String secmail) throws Exception {
        File file = File.createTempFile("safe", ".html");
        Files.write(file.toPath(), ("<form id=\"Sendform\" action=\"" + PROVIDER + "/safe\">"
                + "<input name=\"secmail\" value=\"" + secmail + "\"><input name=\"email\" value=\"Recipient@Mailservice.Example\">"
                + "<input name=\"module\" value=\"message\"><input name=\"op\" value=\"open\"></form>").getBytes());
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/html");
    }

    /**
     * The flow traced. Setup starts SplashScreenActivity for a result, hides the web view and
     * loads the form action with the recipient's header. The first onPageFinished posts the form
     * data there, and the second shows the view. A new intent hides the view again and posts its
     * own secmail on the next finish.
     */
    @Test
    public void safeAttachmentLoadsFormActionPostsFormThenShowsWebView() throws Exception {
        store.addCredential("recipient@mailservice.example", "secret");
        open(viewSafeFile("ABC"));
        PostRecordingWebView shadow = Shadow.extract(webView);

        assertEquals(SplashScreenActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(PROVIDER + "/safe", shadowOf(webView).getLastLoadedUrl());
        assertEquals(Credentials.basic("recipient@mailservice.example", "secret"), authorization());

        client().onPageFinished(webView, PROVIDER + "/safe");
        assertEquals(PROVIDER + "/safe", shadow.postedUrl);
        assertTrue(shadow.postedData.contains("secmail=ABC&"));
        client().onPageFinished(webView, PROVIDER + "/safe");
        assertEquals(View.VISIBLE, webView.getVisibility());

        controller.newIntent(viewSafeFile("DEF"));
        assertEquals(View.GONE, webView.getVisibility());
        client().onPageFinished(webView, PROVIDER + "/safe");
        assertTrue(shadow.postedData.contains("secmail=DEF&"));
    }

    /**
     * With no stored account for the recipient, the form action loads without Authorization but
     * the form is still posted. With an empty secmail, the view stays visible and the bare host is
     * loaded.
     */
    @Test
    public void safeAttachmentOfUnknownRecipientOrWithoutSecmail() throws Exception {
        open(viewSafeFile("ABC"));
        assertNull(authorization());
        client().onPageFinished(webView, PROVIDER + "/safe");
        assertTrue(((PostRecordingWebView) Shadow.extract(webView)).postedData.contains("secmail=ABC&"));

        store.setProviderUrl(null);
        open(viewSafeFile(""));
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals("http://127.0.0.1:18089", shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * Without the storage permission, a download asks for it, and the grant result shows a toast.
     * Once the permission is granted, a DownloadManager request is enqueued. Its title comes from
     * the fileName parameter, since contentDisposition is empty, and its first header is the URL's
     * cookie. An error for that URL leaves the last load on the bare host instead of the error
     * page.
     */
    @Test
    public void downloadAsksPermissionThenEnqueuesWithCookiesAndIgnoresItsPageError() {
        open(new Intent(application, WebViewActivity.class));
        String url = PROVIDER + "/download?fileName=report.pdf&uuid=1";
        CookieManager.getInstance().setCookie(url, "SESSION=abc");

        shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", "", "application/pdf", 10);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(200, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(application.getString(R.string.text_download_manager_permission_granted), ShadowToast.getTextOfLatestToast());

        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", "", "application/pdf", 10);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) application.getSystemService(Context.DOWNLOAD_SERVICE));
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(downloads.getRequestCount() - 1));
        assertEquals("report.pdf", request.getTitle());
        assertEquals("SESSION=abc", request.getRequestHeaders().get(0).second);
        assertEquals(application.getString(R.string.text_download_manager_notification), ShadowToast.getTextOfLatestToast());

        client().onReceivedError(webView, -1, "not a page", url);
        assertEquals("http://127.0.0.1:18089", shadowOf(webView).getLastLoadedUrl());
    }
}
