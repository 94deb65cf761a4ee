/*
 * Hosts ProviderSelectionFragment as the whole content view and hands it the provider list from
 * the starting intent. The list is copied into the fragment's arguments under the fragment's own
 * key. Without the extra, the fragment gets an empty argument bundle, and its view model then
 * loads the list itself.
 */
package com.jalrizo.swisspost.android.presentation.providerselection;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.jalrizo.swisspost.android.domain.model.IncaMailProviders;

public class ProviderSelectionActivity extends AppCompatActivity {

    public static final String EXTRA_INCAMAIL_PROVIDERS = "EXTRA_INCAMAIL_PROVIDERS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();

        ProviderSelectionFragment fragment = new ProviderSelectionFragment();

        // Pass arguments to fragment
        Bundle fragmentArguments = new Bundle();

        Intent intent = getIntent();
        // The extra is optional, so a missing one yields null here.
        IncaMailProviders incaMailProviders = (IncaMailProviders) intent.getSerializableExtra(EXTRA_INCAMAIL_PROVIDERS);
        if (incaMailProviders != null) {
            fragmentArguments.putSerializable(ProviderSelectionFragment.ARGUMENT_INCAMAIL_PROVIDERS, incaMailProviders);
        }
        fragment.setArguments(fragmentArguments);

        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(android.R.id.content, fragment)
                    .commit();
        }
    }

}
