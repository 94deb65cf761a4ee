package com.jalrizo.swisspost.android.presentation.login;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts LoginFragment in the content view.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new LoginFragment())
                    .commit();
        }
    }

}
