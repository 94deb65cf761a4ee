package com.jalrizo.swisspost.android.presentation.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.jalrizo.swisspost.android.R;
import com.jalrizo.swisspost.android.domain.model.IncaMailProviders;
import com.jalrizo.swisspost.android.presentation.base.BaseFragment;
import com.jalrizo.swisspost.android.presentation.providerselection.ProviderSelectionActivity;

/**
 * This is the view, which is responsible to handle the inputs of the user, which are needed
 * for the authentication process. Initially there will be handled the case of selecting a provider.
 */
public class LoginFragment extends BaseFragment
{
    private LoginViewModel model;
    private TextView errorMessageTextView;
    private EditText emailEditText;
    private EditText passwordEditText;
    private CheckBox remainSignedCheckBox;
    private Button loginButton;
    private Button selectProviderButton;
    private ProgressBar loginProgressBar;

    /**
     * Create the model component.
     *
     * @param savedInstanceState Initial state information from which it can be restored when the resource is reloaded.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Created in onCreate so the model exists before onCreateView passes it to the base class.
        model = ViewModelProviders.of(this).get(LoginViewModel.class);
    }

    /**
     * Create the view for the login screen.
     *
     * @param inflater           The system service to inflate the layout.
     * @param container          Holds the current layout of the call hierarchy.
     * @param savedInstanceState Initial state information from which it can be restored when the resource is reloaded.
     * @return Returns a view which represents the login page.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // This registers the base observers. Its return value is discarded, and the layout
        // inflated below is returned instead.
        super.onCreateView(inflater, container, savedInstanceState, model);

        View view = inflater.inflate(R.layout.fragment_login, container, false);

        // Add the error message on the login screen.
        errorMessageTextView = view.findViewById(R.id.error_message);
        // Hidden until a non-blank message arrives.
        errorMessageTextView.setVisibility(View.GONE);
        model.getErrorMessage().observe(getViewLifecycleOwner(), new Observer<CharSequence>()
        {
            @Override
            public void onChanged(CharSequence charSequence)
            {
                // Null, empty or whitespace-only text hides the view; the model sets "" to clear
                // it.
                if (charSequence != null && charSequence.toString().trim().length() > 0)
                {
                    errorMessageTextView.setVisibility(View.VISIBLE);
                    errorMessageTextView.setText(charSequence);
                } else
                {
                    errorMessageTextView.setVisibility(View.GONE);
                }
            }
        });

        // On the login screen there are fields for email, password and "remain signed".
        emailEditText = view.findViewById(R.id.edit_text_email);
        passwordEditText = view.findViewById(R.id.edit_text_password);
        remainSignedCheckBox = view.findViewById(R.id.checkbox_remain_signed);

        // Set the possibility to proceed with the provided credentials.
        loginButton = view.findViewById(R.id.button_login);
        loginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The checkbox is read at click time and handed to the model with the typed
                // credentials.
                model.executeLogin(emailEditText.getText().toString(), passwordEditText.getText().toString(), remainSignedCheckBox.isChecked());
            }
        });

        // Disable the inputs and show the progress indicator while a login is in progress.
        model.getLoginInProgress().observe(getViewLifecycleOwner(), new Observer<Boolean>()
        {
            @Override
            public void onChanged(Boolean loginInProgress)
            {
                // The login button stays enabled; executeLogin ignores repeated clicks while a
                // login is in progress.
                if (loginInProgress == true)
                {
                    emailEditText.setEnabled(false);
                    passwordEditText.setEnabled(false);
                    // loginProgressBar is assigned further below. The observer only runs once the
                    // fragment is started, after this method has returned.
                    loginProgressBar.setVisibility(View.VISIBLE);
                } else
                {
                    emailEditText.setEnabled(true);
                    passwordEditText.setEnabled(true);
                    loginProgressBar.setVisibility(View.GONE);
                }
            }
        });

        selectProviderButton = view.findViewById(R.id.button_select_provider);
        loginProgressBar = view.findViewById(R.id.progress_bar_login);

        // Set the possibility to progress with the provider selection.
        selectProviderButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // This starts as an empty IncaMailProviders in the model and is replaced after
                // each successful load.
                IncaMailProviders providers = model.getProviders().getValue();
                Intent intent = new Intent(getActivity(), ProviderSelectionActivity.class);
                intent.putExtra(ProviderSelectionActivity.EXTRA_INCAMAIL_PROVIDERS, providers);
                LoginFragment.this.getActivity().startActivity(intent);
            }
        });

        // Loading starts after all observers are registered. The result or a connection error
        // arrives through the live data.
        model.initProviders();

        return view;
    }
}
