/*
 * Loads the list of service providers, then checks a user's credentials against them over
 * Retrofit, reporting results asynchronously through an AuthenticationListener. A caller sets the
 * listener and loads providers with loadSignedProviders or loadPlainProviders, which store the
 * list in availableProviders. It may check canExecuteAuthentication before calling
 * executeAuthentication. Authentication goes either to one provider chosen with setProviderUrl or
 * through the whole list in order, driven by the shared iterator it, and each network callback
 * starts the next attempt. Before any login call, the provider's minimum app version is compared
 * with the appVersion given at construction.
 */
package com.jalrizo.swisspost.android.logic.authentication;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalrizo.swisspost.android.domain.model.IncaMailProvider;
import com.jalrizo.swisspost.android.domain.model.IncaMailProviders;
import com.jalrizo.swisspost.android.integration.login.BasicAuthInterceptor;
import com.jalrizo.swisspost.android.integration.login.LoginRetrofitRestService;
import com.jalrizo.swisspost.android.integration.providers.ProvidersRetrofitRestService;
import com.jalrizo.swisspost.android.util.SignedFile;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class AuthenticationExecutor {

    /**
     * Resolved once, when the class is initialised: the system property main.service.url if it is
     * set, otherwise a fixed default. It is the base URL for both the provider-list client and the
     * credentialed login client.
     */
    private static final String MAIN_INCAMAIL_SERVICE_PROVIDER = System.getProperty("main.service.url", "https://incamail.com");
    private String providerUrl;
    private IncaMailProviders availableProviders;
    private AuthenticationListener listener;
    /**
     * One authentication run shares this iterator across its asynchronous callbacks; it is set to
     * null whenever the run ends.
     */
    private Iterator<IncaMailProvider> it;
    private final String appVersion;
    /**
     * Set only by the second constructor; when present, executeAuthentication uses it instead of
     * building a client from the credentials.
     */
    private LoginRetrofitRestService predefinedRestService;

    private LoginRetrofitRestService loginRestService;
    private ProvidersRetrofitRestService providersRestService;

    private static final String LOG_TAG = AuthenticationExecutor.class.getSimpleName();

    /**
     * Builds only the provider-list client, against the main service URL with a Gson converter;
     * the login service is created later, in executeAuthentication.
     */
    public AuthenticationExecutor(String appVersion) {
        this.appVersion = appVersion;
        Retrofit retrofit = createRetrofitForJson(MAIN_INCAMAIL_SERVICE_PROVIDER);
        providersRestService = retrofit.create(ProvidersRetrofitRestService.class);
    }

    public AuthenticationExecutor(String appVersion, ProvidersRetrofitRestService providersRestService, LoginRetrofitRestService loginRestService) {
        this.appVersion = appVersion;
        this.providersRestService = providersRestService;
        this.predefinedRestService = loginRestService;
    }

    public void setListener(AuthenticationListener listener) {
        this.listener = listener;
    }

    public void setProviderUrl(String providerUrl) {
        this.providerUrl = providerUrl;
    }

    /**
     * Fetches the signed provider file and checks its integrity with SignedFile before parsing the
     * content as JSON. A failed HTTP status, a failed integrity check, an IOException while
     * reading the body, or a network failure each report false with no providers.
     */
    public void loadSignedProviders() {
        providersRestService.getSignedIncaMailProviders().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        SignedFile sf = new SignedFile(response.body().bytes());
                        if (sf.verifyIntegrity()) {
                            String jsonContent = sf.getContentAsString();
                            Gson gson = new Gson();
                            // The list is replaced only when the file verifies, so a failed load
                            // keeps whatever list an earlier load stored.
                            availableProviders = gson.fromJson(jsonContent, IncaMailProviders.class);
                            if (listener != null) {
                                listener.loadProvidersTerminated(true, availableProviders);
                            }
                        }
                        else {
                            listener.loadProvidersTerminated(false, null);
                        }


                    } catch (IOException e) {
                        listener.loadProvidersTerminated(false, null);
                    }
                }
                else {
                    listener.loadProvidersTerminated(false, null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                listener.loadProvidersTerminated(false, null);
            }
        });
    }


    /**
     * Fetches the unsigned list, which the Gson converter has already parsed. On a success status
     * the body is stored and reported; on any other status or a network failure, false is reported
     * with no providers.
     */
    public void loadPlainProviders() {
        providersRestService.getIncaMailProviders().enqueue(new Callback<IncaMailProviders>() {
            @Override
            public void onResponse(Call<IncaMailProviders> call, Response<IncaMailProviders> response) {
                if (response.isSuccessful()) {
                    availableProviders = response.body();
                    if (listener != null) {
                        listener.loadProvidersTerminated(true, availableProviders);
                    }
                }
                else {
                    listener.loadProvidersTerminated(false, null);
                }

            }

            @Override
            public void onFailure(Call<IncaMailProviders> call, Throwable throwable) {
                listener.loadProvidersTerminated(false, null);
            }
        });
    }

    /**
     * True only after a load has stored a non-null list with at least one entry.
     */
    public boolean canExecuteAuthentication() {
        return availableProviders != null && availableProviders.notEmpty();
    }

    /**
     * First picks the login service, then either targets providerUrl or walks all providers.
     * Without an injected service, it builds a new client for each call, whose OkHttp client
     * carries a BasicAuthInterceptor made from these credentials.
     */
    public void executeAuthentication(final String username, final String password) {
        if (predefinedRestService != null) {
            loginRestService = predefinedRestService;
        }
        else {
            Retrofit retrofit = createRetrofitForJson(MAIN_INCAMAIL_SERVICE_PROVIDER, username, password);
            loginRestService = retrofit.create(LoginRetrofitRestService.class);
        }

        if (providerUrl != null) {
            tryAuthenticationWithSetProvider(username, password);
        }
        else {
            // The iterator restarts at the first provider on each call, so providers are tried in
            // list order.
            it = availableProviders.getImServiceProviders().iterator();
            tryAuthenticationWithNextProvider(username, password, null);
        }
    }

    private Retrofit createRetrofitForHttp(String baseUrl) {
        return new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(ScalarsConverterFactory.create()).build();
    }

    private Retrofit createRetrofitForJson(String baseUrl) {
        return new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create(new GsonBuilder().create())).build();
    }

    /**
     * Uses the scalars converter rather than Gson because postLogin returns Call<String>.
     */
    private Retrofit createRetrofitForJson(String baseUrl, String username, String password) {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new BasicAuthInterceptor(username, password)).build();

        return new Retrofit.Builder().baseUrl(baseUrl).client(client).addConverterFactory(ScalarsConverterFactory.create()).build();
    }

    /**
     * Finds the listed entry whose URL equals providerUrl. The loop always runs to the end, so
     * when two entries share a URL, the last match wins. The loop reads availableProviders, so a
     * list must have been loaded first.
     */
    private void tryAuthenticationWithSetProvider(final String username, final String password) {
        IncaMailProvider provider = null;
        Iterator<IncaMailProvider> iter = availableProviders.getImServiceProviders().iterator();
        while (iter.hasNext()) {
            IncaMailProvider p = iter.next();
            if (p.getUrl().equals(providerUrl)) {
                provider = p;
            }
        }

        // The version is checked before any network call. A too-old app gets APP_MUST_BE_UPDATED
        // with that provider's app link. A provider that is not listed has no version to check.
        if (provider == null || provider.isAppVersionSupported(appVersion)) {
            loginRestService.postLogin(providerUrl).enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (listener != null) {
                        if (response.isSuccessful()) {
                            // Only on success are the URL and credentials passed back; every other
                            // outcome passes nulls.
                            listener.authenticationTerminated(AuthenticationResult.SUCCESS, providerUrl, username, password);
                        }
                        else if (response.code() == 403) {
                            listener.authenticationTerminated(AuthenticationResult.WRONG_CREDENTIALS, null, null, null);
                        }
                        else {
                            listener.authenticationTerminated(AuthenticationResult.CONNECTION_PROBLEM, null, null, null);
                        }
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable throwable) {
                    if (listener != null) {
                        listener.authenticationTerminated(AuthenticationResult.CONNECTION_PROBLEM, null, null, null);
                    }
                }
            });
        }
        else {
            // Reached only when the provider is listed and the app version is too old, so provider
            // is non-null here.
            if (listener != null) {
                listener.authenticationTerminated(AuthenticationResult.APP_MUST_BE_UPDATED, provider.getAndroidAppLink(), null, null);
            }
        }
    }

    // Tries the providers one after another until one accepts the credentials; reports the last error otherwise
    private void tryAuthenticationWithNextProvider(final String username, final String password, final AuthenticationResult lastResult) {
        // Each attempt starts from the previous attempt's callback, so providers are tried one at
        // a time, never in parallel.
        if (it.hasNext()) {
            final IncaMailProvider provider = it.next();

            // A provider that needs a newer app ends the whole run at once with
            // APP_MUST_BE_UPDATED, even if a later provider would accept this version.
            if (provider.isAppVersionSupported(appVersion)) {
                loginRestService.postLogin(provider.getUrl()).enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        if (response.isSuccessful()) {
                            if (listener != null) {
                                listener.authenticationTerminated(AuthenticationResult.SUCCESS, provider.getUrl(), username, password);
                            }
                            // Clearing the iterator marks the run as finished; no further provider
                            // is tried.
                            it = null;
                        }
                        else {
                            // Each failed status replaces the recorded result, so the last answer
                            // decides the report. For example, 403 from the first provider and 500
                            // from the second ends with CONNECTION_PROBLEM.
                            tryAuthenticationWithNextProvider(username, password, (response.code() == 403) ? AuthenticationResult.WRONG_CREDENTIALS : AuthenticationResult.CONNECTION_PROBLEM);
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable throwable) {
                        // A network failure keeps the earlier result, so a 403 followed by a
                        // failed connection still ends as WRONG_CREDENTIALS.
                        tryAuthenticationWithNextProvider(username, password, lastResult);
                    }
                });
            }
            else {
                if (listener != null) {
                    listener.authenticationTerminated(AuthenticationResult.APP_MUST_BE_UPDATED, provider.getAndroidAppLink(), null, null);
                }
                it = null;
            }
        }
        else {
            // When no provider answered (lastResult is still null), a connection problem is reported.
            if (listener != null) {
                listener.authenticationTerminated(lastResult != null ? lastResult : AuthenticationResult.CONNECTION_PROBLEM, null, null, null);
            }
            it = null;
        }
    }

    /**
     * Returns the base URL that was fixed when the class was initialised.
     */
    public static String getMainIncamailServiceProvider() {
        return MAIN_INCAMAIL_SERVICE_PROVIDER;
    }

    /**
     * Both methods are called from Retrofit callbacks. loadProvidersTerminated receives a list
     * only on success. authenticationTerminated receives the URL and credentials on SUCCESS, the
     * provider's app link in place of the URL on APP_MUST_BE_UPDATED, and nulls otherwise.
     */
    public interface AuthenticationListener {
        void loadProvidersTerminated(boolean success, IncaMailProviders incaMailProviders);
        void authenticationTerminated(AuthenticationResult result, String providerUrl, String username, String password);
    }
}
