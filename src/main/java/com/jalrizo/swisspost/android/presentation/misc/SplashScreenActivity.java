/*
 * Decides where the app goes after the splash screen. On each resume it waits 400 ms. If it was
 * started from the launcher and a provider URL is stored, it asks AuthenticationExecutor for the
 * signed provider list; otherwise it opens the login screen. The list comes back through
 * loadProvidersTerminated, which matches the stored URL against the providers and opens the web
 * view, an update dialog or the login screen. Only the provider-loading callback of the listener
 * interface does anything here.
 */
package com.jalrizo.swisspost.android.presentation.misc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalrizo.swisspost.android.BuildConfig;
import com.jalrizo.swisspost.android.R;
import com.jalrizo.swisspost.android.domain.model.IncaMailProvider;
import com.jalrizo.swisspost.android.domain.model.IncaMailProviders;
import com.jalrizo.swisspost.android.logic.authentication.AuthenticationExecutor;
import com.jalrizo.swisspost.android.logic.authentication.AuthenticationResult;
import com.jalrizo.swisspost.android.persistence.StoreCredentials;
import com.jalrizo.swisspost.android.presentation.base.AppUpdateDialog;
import com.jalrizo.swisspost.android.presentation.login.LoginActivity;
import com.jalrizo.swisspost.android.presentation.main.WebViewActivity;

public class SplashScreenActivity extends AppCompatActivity implements AuthenticationExecutor.AuthenticationListener {

    private static final boolean USE_ANIMATION = false;

    private StoreCredentials storeCredentials;
    /**
     * Built once per activity with the app's version name. Its listener is set to this activity in
     * onCreate, before any load can start in onResume.
     */
    private final AuthenticationExecutor authenticationExecutor = new AuthenticationExecutor(BuildConfig.VERSION_NAME);


    // ********** Activity Lifecycle ******************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        storeCredentials = new StoreCredentials(this.getApplication());
        authenticationExecutor.setListener(this);

        setContentView(R.layout.splash_activity);

        ((ImageView) findViewById(R.id.splash_image_view)).setImageDrawable(getDrawable(R.drawable.appicon_transparent));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on the main thread after a 400 ms pause. An intent without the launcher category
        // leaves the activity on the splash screen.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                final Intent intent = getIntent();
                if (intent != null && intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                    StoreCredentials storeCredentials = new StoreCredentials(SplashScreenActivity.this.getApplication());
                    // A stored URL means a provider was chosen earlier, so it is checked against
                    // the current list before it is reused.
                    if (storeCredentials.getProviderUrl() != null) {
                        authenticationExecutor.loadSignedProviders();
                    } else {
                        SplashScreenActivity.this.startActivity(new Intent(SplashScreenActivity.this, LoginActivity.class));
                        SplashScreenActivity.this.finish();
                    }
                }
            }
        }, 400L);
    }

    @Override
    public void loadProvidersTerminated(boolean success, IncaMailProviders providers) {
        if (success && providers != null) {
            String storedProviderUrl = storeCredentials.getProviderUrl();
            IncaMailProvider chosenProvider = null;

            if (storedProviderUrl != null) {
                // Both sides get a trailing slash before comparing, so a stored "host/path"
                // matches a provider URL "host/path/", and the reverse.
                if (!storedProviderUrl.endsWith("/")) {
                    storedProviderUrl += "/";
                }
                for (IncaMailProvider eachProvider : providers.getImServiceProviders()) {
                    String eachProviderUrl = eachProvider.getUrl();
                    if (!eachProviderUrl.endsWith("/")) {
                        eachProviderUrl += "/";
                    }
                    if (eachProviderUrl.equals(storedProviderUrl)) {
                        chosenProvider = eachProvider;
                        break;
                    }
                }
            }

            // If the matched provider rejects this app version, the update dialog is shown and the
            // splash activity is not finished.
            if (chosenProvider != null) {
                if (chosenProvider.isAppVersionSupported(BuildConfig.VERSION_NAME)) {
                    SplashScreenActivity.this.startActivity(new Intent(SplashScreenActivity.this, WebViewActivity.class));
                    SplashScreenActivity.this.finish();
                } else {
                    AppUpdateDialog.newInstance(chosenProvider.getAndroidAppLink()).show(getSupportFragmentManager(), "startAppUpdates");
                }
            } else {
                // No provider matches any more, so the stored URL is cleared and the user picks
                // again from the login screen.
                storeCredentials.setProviderUrl(null);

                SplashScreenActivity.this.startActivity(new Intent(SplashScreenActivity.this, LoginActivity.class));
                SplashScreenActivity.this.finish();
            }
        } else {
            // A failed load or a null list still opens the web view, without checking the stored
            // provider.
            SplashScreenActivity.this.startActivity(new Intent(SplashScreenActivity.this, WebViewActivity.class));
            SplashScreenActivity.this.finish();
        }
    }

    /**
     * Required by the listener interface. This activity only loads providers and never starts
     * authentication.
     */
    @Override
    public void authenticationTerminated(AuthenticationResult result, String providerUrl, String username, String password) {
    }
}
