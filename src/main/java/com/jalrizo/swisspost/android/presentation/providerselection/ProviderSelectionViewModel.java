/*
 * Holds three LiveData values for the provider-selection fragment: the full provider list, the
 * subset currently shown and an error text. initIncaMailProviders must be called first; it either
 * uses a list passed in or fetches one through AuthenticationExecutor. showAvailableProviders
 * filters the full list by each provider's rank and the button press duration, and fetches the
 * list when it has none. setProvider stores the chosen URL in StoreCredentials.
 */
package com.jalrizo.swisspost.android.presentation.providerselection;

import android.app.Application;

import androidx.lifecycle.MutableLiveData;

import com.jalrizo.swisspost.android.BuildConfig;
import com.jalrizo.swisspost.android.R;
import com.jalrizo.swisspost.android.domain.model.IncaMailProvider;
import com.jalrizo.swisspost.android.domain.model.IncaMailProviders;
import com.jalrizo.swisspost.android.logic.authentication.AuthenticationExecutor;
import com.jalrizo.swisspost.android.logic.authentication.AuthenticationResult;
import com.jalrizo.swisspost.android.persistence.StoreCredentials;
import com.jalrizo.swisspost.android.presentation.base.BaseViewModel;

import java.util.ArrayList;
import java.util.List;

public class ProviderSelectionViewModel extends BaseViewModel {

    private StoreCredentials credentialStore;
    private Application application;

    private MutableLiveData<CharSequence> errorMessage;
    private MutableLiveData<IncaMailProviders> incaMailProviders;
    /**
     * In the code here, this is set only with non-null lists, which the fragment's observer
     * iterates without a null check.
     */
    private MutableLiveData<List<IncaMailProvider>> visibleIncaMailProviders;


    public ProviderSelectionViewModel(Application application) {
        super(application);

        this.application = application;
        credentialStore = new StoreCredentials(application);

        this.errorMessage = new MutableLiveData<>();
        this.incaMailProviders = new MutableLiveData<>();
        this.visibleIncaMailProviders = new MutableLiveData<>();
    }


    public void initIncaMailProviders(IncaMailProviders incaMailProviders) {
        if (incaMailProviders != null && incaMailProviders.notEmpty()) {
            this.incaMailProviders.setValue(incaMailProviders);
            // 100 ms counts as a short press, so at first only rank 0 providers appear.
            showAvailableProviders(100);
        } else {
            loadProviders(100);
        }
    }


    public MutableLiveData<List<IncaMailProvider>> getVisibleIncaMailProviders() {
        return visibleIncaMailProviders;
    }

    public MutableLiveData<CharSequence> getErrorMessage() {
        return errorMessage;
    }


    public void showAvailableProviders(long buttonPressedDuration) {
        if (incaMailProviders.getValue() != null && incaMailProviders.getValue().notEmpty()) {

            List<IncaMailProvider> visibleIncaMailProviders = new ArrayList<>();

            for (IncaMailProvider incaMailProvider : incaMailProviders.getValue().getImServiceProviders()) {

                // Rank 0 is always shown, rank 1 needs a press longer than 2000 ms and rank 2 one
                // longer than 4000 ms. Any other rank is never shown. A press of exactly 4000 ms
                // therefore shows ranks 0 and 1 but not 2.
                switch (incaMailProvider.getRang()) {
                    case 0:
                        visibleIncaMailProviders.add(incaMailProvider);
                        break;
                    case 1:
                        if (buttonPressedDuration > 2000) {
                            visibleIncaMailProviders.add(incaMailProvider);
                        }
                        break;
                    case 2:
                        if (buttonPressedDuration > 4000) {
                            visibleIncaMailProviders.add(incaMailProvider);
                        }
                        break;
                }
            }

            this.visibleIncaMailProviders.setValue(visibleIncaMailProviders);
        } else {
            // With no list yet, the press duration is kept and applied once the fetch succeeds.
            loadProviders(buttonPressedDuration);
        }
    }

    public void setProvider(String url) {
        credentialStore.setProviderUrl(url);
    }


    private void loadProviders(final long buttonPressedDuration) {
        // While the fetch runs, the full list is replaced with an empty one.
        incaMailProviders.setValue(new IncaMailProviders());

        final AuthenticationExecutor executor = new AuthenticationExecutor(BuildConfig.VERSION_NAME);

        // Clears any earlier error, so the fragment hides the error line during the new attempt.
        errorMessage.setValue("");

        executor.setListener(new AuthenticationExecutor.AuthenticationListener() {
            // Only the provider callback is used here; authentication results are ignored.
            @Override
            public void authenticationTerminated(AuthenticationResult result, String providerUrl, String username, String password) {
            }

            @Override
            public void loadProvidersTerminated(boolean success, IncaMailProviders providers) {

                if (success) {
                    incaMailProviders.setValue(providers);
                    errorMessage.setValue("");

                    // Reapplies the original press duration to the fresh list. An empty list is
                    // not fetched again until the next press.
                    if (providers != null && providers.notEmpty()) {
                        showAvailableProviders(buttonPressedDuration);
                    }
                } else {
                    // On failure, the full list stays as the empty one set at the start of
                    // loadProviders, and the shown list is left unchanged.
                    errorMessage.setValue(application.getText(R.string.message_connection_problem));
                }
            }
        });

        executor.loadSignedProviders();
    }
}
