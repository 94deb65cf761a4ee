/*
 * Checks where SplashScreenActivity leads on launch, depending on the stored provider URL and the
 * provider list served at standIn's URL. launchWithStoredProvider stores the URL, starts the
 * splash as the main launcher activity and calls settle. It then returns the next started
 * activity, which is null in the update case.
 */
package com.jalrizo.swisspost.android.presentation.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;

import com.jalrizo.swisspost.android.StandInTestBase;
import com.jalrizo.swisspost.android.persistence.StoreCredentials;
import com.jalrizo.swisspost.android.presentation.login.LoginActivity;
import com.jalrizo.swisspost.android.presentation.main.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SplashScreenActivityTest extends StandInTestBase {

    private SplashScreenActivity splash;

    private Intent launchWithStoredProvider(String providerUrl) throws InterruptedException {
        new StoreCredentials(application).setProviderUrl(providerUrl);
        Intent launch = Intent.makeMainActivity(new ComponentName(application, SplashScreenActivity.class));
        splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        settle();
        return nextStartedActivity();
    }

    @Test
    public void startWithoutStoredProviderOpensLogin() throws InterruptedException {
        assertEquals(LoginActivity.class.getName(), launchWithStoredProvider(null).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /**
     * The stored URL ends in a slash but still counts as listed, so the list match does not depend
     * on that slash.
     */
    @Test
    public void startWithListedProviderOpensWebView() throws InterruptedException {
        Intent next = launchWithStoredProvider(standIn.getUrl() + "/provider-b/");

        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * A provider missing from the list is also removed from the store, as the null read afterwards
     * shows.
     */
    @Test
    public void startWithUnlistedProviderClearsItAndOpensLogin() throws InterruptedException {
        Intent next = launchWithStoredProvider(standIn.getUrl() + "/provider-gone");

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNull(new StoreCredentials(application).getProviderUrl());
    }

    /**
     * No activity is started; an AlertDialog asks for an update instead.
     */
    @Test
    public void startWithProviderNeedingNewerAppShowsUpdateDialog() throws InterruptedException {
        assertNull(launchWithStoredProvider(standIn.getUrl() + "/provider-e"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    /**
     * With the list server stopped, the stored provider is kept and the web view opens, so a
     * failed list fetch does not send the user to login.
     */
    @Test
    public void startWithoutLoadableListOpensWebView() throws InterruptedException {
        standIn.stop();

        Intent next = launchWithStoredProvider(standIn.getUrl() + "/provider-b");

        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
    }
}
