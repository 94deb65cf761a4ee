/*
 * Collects an email and password for a new account and saves them in the credential store held
 * statically by WebViewActivity. The save button and the keyboard's Enter or Done action on the
 * password field both run the same checks: both fields non-empty, a lowercased and trimmed email
 * that passes Utils.isValidEmail, and no stored entry for that email. Once the email is valid,
 * whether it was saved or rejected as a duplicate, the fragment removes itself and restarts its
 * hosting activity so the account views are rebuilt.
 */
package com.jalrizo.swisspost.android.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.jalrizo.swisspost.android.R;
import com.jalrizo.swisspost.android.presentation.main.WebViewActivity;
import com.jalrizo.swisspost.android.util.Utils;

public class AddAccountFragment extends Fragment implements OnClickListener {

    private EditText emailInput;
    private EditText passwordInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_credential_fragment, container, false);
        emailInput = view.findViewById(R.id.AddCredentialLoginText);
        passwordInput = view.findViewById(R.id.AddCredentialPasswordText);

        passwordInput.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean handled = false;
                // Because && binds tighter than ||, this fires for a non-null Enter key event or
                // for the Done action, whose event may be null; returning true consumes it.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    addAccount();
                    handled = true;
                }
                return handled;
            }

        });

        Button saveNewAccount = view.findViewById(R.id.AddCredentialSaveNewAccount);
        saveNewAccount.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        addAccount();
    }

    private void addAccount() {
        String email = emailInput.getText().toString();
        String password = passwordInput.getText().toString();

        // Emptiness is tested before trimming, so input made only of spaces gets past here and is
        // left to the email validity check.
        if (!"".equals(email) && !"".equals(password)) {
            // normalize the email to avoid duplicate key
            email = email.toLowerCase().trim();
            if (!Utils.isValidEmail(email)) {
                printToastsMessage(getResources().getString(R.string.text_enterValidEmail));
            } else {
                // A stored password for the normalized email means the account exists; it is
                // reported and not overwritten.
                if (WebViewActivity.credentialStore.getCredentialsList().get(email) != null) {
                    printToastsMessage(getResources().getString(R.string.text_AccountAlreadyRegistered));
                } else {
                    WebViewActivity.credentialStore.addCredential(email, password);
                    printToastsMessage(getResources().getString(R.string.text_AccountSuccessful));
                }
                // forcing to reload the custom views
                FragmentManager fragmentManager = getActivity().getFragmentManager();
                fragmentManager.beginTransaction().remove(this).commit();

                // restarting the hosting activity
                Intent intent = getActivity().getIntent();
                // Relaunching with the activity's own intent gives a fresh instance built from the
                // updated store; an invalid email skips this and leaves the form as typed.
                getActivity().finish();
                startActivity(intent);
            }

        } else {
            // Reached when either field is empty.
            printToastsMessage(getResources().getString(R.string.text_enterUserNameAndPassword));
        }
    }

    /**
     * Shows a short toast on the application context; getActivity() must be non-null, so this
     * works only while the fragment is attached.
     */
    private void printToastsMessage(CharSequence message) {

        Context context = getActivity().getApplicationContext();
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, message, duration);
        toast.show();

    }

}
