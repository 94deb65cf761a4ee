/*
 * Lets the user change the password of the account named by
 * ManageCredentialActivity.selectedAccount, which is read when the view is created and shown in a
 * text view. On save, the email is read back from that view, the typed old password must equal the
 * stored one, and the new password must equal its confirmation. Only then is the new password
 * written through WebViewActivity's credential store and the hosting activity restarted; each
 * failed check shows its own toast.
 */
package com.jalrizo.swisspost.android.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrizo.swisspost.android.R;
import com.jalrizo.swisspost.android.presentation.accounts.ManageCredentialActivity;
import com.jalrizo.swisspost.android.presentation.main.WebViewActivity;
import com.jalrizo.swisspost.android.util.Utils;

public class EditAccountFragment extends Fragment implements OnClickListener {
    private final static String TAG = EditAccountFragment.class.getName();

    private EditText oldPasswordText;
    private EditText newPasswordText;
    private EditText confPasswordText;
    private TextView emailAccount;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_credential_fragment, container, false);
        oldPasswordText = view.findViewById(R.id.oldPassword);
        newPasswordText = view.findViewById(R.id.newPassword);
        confPasswordText = view.findViewById(R.id.confNewPassword);
        emailAccount = view.findViewById(R.id.accountToEdit);
        // This text view is the only carrier of the account between creation and click, so onClick
        // edits whichever email it shows.
        emailAccount.setText(ManageCredentialActivity.selectedAccount);

        Button confirmPasswordChange = view.findViewById(R.id.saveChangesButton);
        confirmPasswordChange.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        String email = emailAccount.getText().toString();

        String oldSavedPassword = WebViewActivity.credentialStore.getCredentialsList().get(email);
        // An email with no stored entry makes the click do nothing, with no message.
        if (oldSavedPassword != null) {
            // Passwords are stored as typed, so the typed old password is compared with the
            // stored value itself.
            if (oldSavedPassword.equals(oldPasswordText.getText().toString())) {
                // Plain string equality, so two empty fields count as matching.
                if (newPasswordText.getText().toString().equals(confPasswordText.getText().toString())) {
                    // Saved through the store, as typed, which also marks the web view for reload.
                    WebViewActivity.credentialStore.addCredential(email, newPasswordText.getText().toString());

                    Utils.printToastsMessage(getActivity(),
                            getResources().getString(R.string.text_ModificationSaved));
                    // forcing to reload the custom views
                    // by restarting the hosting activity
                    Intent intent = getActivity().getIntent();
                    // Finishing and relaunching with the same intent rebuilds the views from the
                    // updated store.
                    getActivity().finish();
                    startActivity(intent);

                } else {
                    Utils.printToastsMessage(getActivity(),
                            getResources().getString(R.string.text_PasswordNotMatch));
                }

            } else {
                // Reached when the typed old password differs; the new password fields are not
                // compared in this case.
                Utils.printToastsMessage(getActivity(),
                        getResources().getString(R.string.text_OldPasswordNotMatch));
            }
        }
    }

}
