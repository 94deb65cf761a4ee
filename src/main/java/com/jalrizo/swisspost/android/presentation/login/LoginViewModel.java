package com.jalrizo.swisspost.android.presentation.login;

import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.jalrizo.swisspost.android.BuildConfig;
import com.jalrizo.swisspost.android.R;
import com.jalrizo.swisspost.android.domain.model.IncaMailProviders;
import com.jalrizo.swisspost.android.logic.authentication.AuthenticationExecutor;
import com.jalrizo.swisspost.android.logic.authentication.AuthenticationResult;
import com.jalrizo.swisspost.android.persistence.StoreCredentials;
import com.jalrizo.swisspost.android.presentation.base.AppUpdate;
import com.jalrizo.swisspost.android.presentation.base.BaseViewModel;
import com.jalrizo.swisspost.android.presentation.main.WebViewActivity;

/**
 * Responsible to hold the logic and the state of the {@link LoginFragment}.
 */
public class LoginViewModel extends BaseViewModel
{
    private static final String LOG_TAG = "LoginViewModel";

    private StoreCredentials credentialStore;
    private AuthenticationExecutor authenticationExecutor;
    private MutableLiveData<IncaMailProviders> providers;
    private MutableLiveData<CharSequence> errorMessage;
    private MutableLiveData<Boolean> loginInProgress;
    private boolean remainSigned;

    /**
     * Initialize the authentication and the live data of the login screen.
     *
     * @param application Context of the parent activity.
     */
    public LoginViewModel(@NonNull final Application application)
    {
        super(application);

        credentialStore = new StoreCredentials(application);

        authenticationExecutor = new AuthenticationExecutor(BuildConfig.VERSION_NAME);
        // A provider URL saved by a former successful login is handed to the executor up front.
        if (credentialStore.getProviderUrl() != null )
        {
            authenticationExecutor.setProviderUrl(credentialStore.getProviderUrl());
        }
        // The application is planning the necessary steps of authentication. Handle the information as told by the library.
        authenticationExecutor.setListener(new AuthenticationExecutor.AuthenticationListener()
        {
            @Override
            public void loadProvidersTerminated(boolean success, IncaMailProviders providers)
            {
                // The authentication reports, that a list of providers has successfully been loaded.
                if (success)
                {
                    // postValue may be called from any thread and delivers on the main thread
                    // later. The error message is cleared right away.
                    LoginViewModel.this.providers.postValue(providers);
                    errorMessage.setValue("");
                }
                // Only report a problem when no provider url is stored from a former session.
                else if (credentialStore.getProviderUrl() == null)
                {
                    errorMessage.setValue(application.getText(R.string.message_connection_problem));
                }
            }

            @Override
            public void authenticationTerminated(AuthenticationResult result, String userProviderUrl, String email, String password)
            {
                Log.d(LOG_TAG, "authentication terminated: result = " + result + ", providerUrl: " +
                        userProviderUrl);
                // Determine what to do with the authentication result, which we got in this callback.
                switch (result)
                {
                    // Order: clear the error, save the provider URL, save credentials only if
                    // remainSigned, start WebViewActivity, then finish. loginInProgress is not
                    // reset because the activity finishes.
                    case SUCCESS:
                        errorMessage.setValue("");
                        StoreCredentials storeCredentials = new StoreCredentials(getApplication());
                        storeCredentials.setProviderUrl(userProviderUrl);
                        // remainSigned holds the value captured by the latest executeLogin call.
                        if (remainSigned)
                        {
                            storeCredentials.addCredential(email, password);
                        }
                        // The credentials are passed to WebViewActivity whether or not
                        // remainSigned is set.
                        Bundle bundle = new Bundle();
                        bundle.putString(WebViewActivity.EXTRA_EMAIL, email);
                        bundle.putString(WebViewActivity.EXTRA_PASSWORD, password);
                        startActivity(WebViewActivity.class, bundle);
                        finishActivity();
                        break;
                    case WRONG_CREDENTIALS:
                        // Re-enables the inputs so the user can correct them and retry.
                        loginInProgress.setValue(false);
                        errorMessage.setValue(application.getText(R.string.message_error_email_and_password_incorrect));
                        break;
                    case CONNECTION_PROBLEM:
                        loginInProgress.setValue(false);
                        errorMessage.setValue(application.getText(R.string.message_connection_problem));
                        break;
                    case APP_MUST_BE_UPDATED:
                        // userProviderUrl serves as the update page URL. loginInProgress stays
                        // true, and the dialog finishes the activity.
                        startAppUpdate(new AppUpdate(userProviderUrl));
                        break;
                }
            }
        });

        // Initialize the live data providers for the selection. This holds the list of providers which is currently known.
        providers = new MutableLiveData<>();
        // Starts with an empty list so getProviders().getValue() is not null before the first
        // load.
        providers.setValue(new IncaMailProviders());

        // Initialize the livedata, which holds the error, which might occur during login.
        errorMessage = new MutableLiveData<>();

        // Is used to determine, whether the login screen should be disabled to prevent user misuse.
        loginInProgress = new MutableLiveData<>();
        // Initially, no login is in progress.
        this.loginInProgress.setValue(false);
    }

    /**
     * Holds the optional error message for the login page. This is placed in the MutableLiveData wrapper to enable automatic update after state change.
     *
     * @return A liveData object for updating purposes belonging to the error message.
     */
    public MutableLiveData<CharSequence> getErrorMessage()
    {
        return errorMessage;
    }

    /**
     * Response with a list of providers to be selected.
     * This is placed in the MutableLiveData wrapper to enable automatic update after state change.
     */
    public MutableLiveData<IncaMailProviders> getProviders()
    {
        return providers;
    }

    /**
     * Represents an action, which is in progress or not.
     *
     * @return A liveData object for updating purposes and to determine if the process is active or not.
     */
    public MutableLiveData<Boolean> getLoginInProgress()
    {
        return loginInProgress;
    }

    /**
     * Fill the initial list of providers used in the provider selection.
     */
    public void initProviders()
    {
        // Results arrive through loadProvidersTerminated on the listener set in the constructor.
        authenticationExecutor.loadSignedProviders();
    }

    /**
     * Execute the authentication process, when it can be executed. This is the case, when no login is in progress.
     * If the authentication can't be executed yet, the providers are loaded again.
     *
     * @param email The email address typed in.
     * @param password The password typed in.
     * @param remainSigned If the value is true, the store of the credential is activated.
     */
    public void executeLogin(String email, String password, boolean remainSigned) {
        // If a login is in progress, it seems that the button has been pressed too quickly. The second task is ignored.
        if (loginInProgress.getValue() == false)
        {
            // When the executor is not ready, providers are reloaded instead. This click does not
            // log in, and the user must click again.
            if (authenticationExecutor.canExecuteAuthentication())
            {
                // Set before starting so that a second click during the attempt is ignored.
                this.loginInProgress.setValue(true);
                this.errorMessage.setValue("");

                // Stored for the SUCCESS callback, which decides whether credentials are saved.
                this.remainSigned = remainSigned;
                authenticationExecutor.executeAuthentication(email, password);
            } else
            {
                authenticationExecutor.loadSignedProviders();
            }
        }
    }
}
