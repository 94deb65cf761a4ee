/*
 * Shows the provider picker: an error line, a select button and a container with one button per
 * visible provider. In onCreate it passes an optional provider list from its arguments to
 * ProviderSelectionViewModel. In onCreateView it observes the view model's error text and
 * visible-provider list to redraw the screen. The select button reports its press duration to the
 * view model, which decides how many providers become visible. Tapping a provider button either
 * opens the web view for that provider or offers an app update.
 */
package com.jalrizo.swisspost.android.presentation.providerselection;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.jalrizo.swisspost.android.BuildConfig;
import com.jalrizo.swisspost.android.R;
import com.jalrizo.swisspost.android.domain.model.IncaMailProvider;
import com.jalrizo.swisspost.android.domain.model.IncaMailProviders;
import com.jalrizo.swisspost.android.presentation.base.AppUpdateDialog;
import com.jalrizo.swisspost.android.presentation.base.BaseFragment;
import com.jalrizo.swisspost.android.presentation.main.WebViewActivity;

import java.util.List;

public class ProviderSelectionFragment extends BaseFragment {

    public static final String ARGUMENT_INCAMAIL_PROVIDERS = "ARGUMENT_INCAMAIL_PROVIDERS";
    private static final String LOG_TAG = "ProviderSelection";

    private PressDurationButton selectProviderButton;
    private TextView errorMessage;
    private LinearLayout incaMailProvidersContainer;

    /**
     * Obtained in onCreate, so onCreateView can rely on it being set.
     */
    ProviderSelectionViewModel model;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.model = ViewModelProviders.of(this).get(ProviderSelectionViewModel.class);

        Bundle fragmentArguments = this.getArguments();

        // Without a usable list, the view model is initialised with null, which makes it load the
        // list itself.
        if (fragmentArguments != null && fragmentArguments.getSerializable(ProviderSelectionFragment.ARGUMENT_INCAMAIL_PROVIDERS) != null) {
            IncaMailProviders incaMailProviders = (IncaMailProviders) fragmentArguments.getSerializable(ProviderSelectionFragment.ARGUMENT_INCAMAIL_PROVIDERS);
            model.initIncaMailProviders(incaMailProviders);
        } else {
            model.initIncaMailProviders(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {

        super.onCreateView(layoutInflater, parent, savedInstanceState, model);

        View fragmentContentView = layoutInflater.inflate(R.layout.fragment_provider_selection, parent, false);

        this.errorMessage = fragmentContentView.findViewById(R.id.error_message);
        // Hidden until the view model posts a non-blank message.
        this.errorMessage.setVisibility(View.GONE);


        model.getErrorMessage().observe(getViewLifecycleOwner(), new Observer<CharSequence>() {
            @Override
            public void onChanged(CharSequence charSequence) {
                // Whitespace-only text hides the line. This includes the empty string the view
                // model posts when loading starts or succeeds.
                if (charSequence != null && charSequence.toString().trim().length() > 0) {
                    errorMessage.setVisibility(View.VISIBLE);
                    errorMessage.setText(charSequence);
                } else {
                    errorMessage.setVisibility(View.GONE);
                }
            }
        });

        this.selectProviderButton = fragmentContentView.findViewById(R.id.button_select_provider);
        this.selectProviderButton.setOnClickWithDurationListener(new PressDurationButton.OnClickWithDurationListener() {
            @Override
            public void onClick(View v, long duration) {
                // The press duration decides which provider ranks the view model makes visible.
                model.showAvailableProviders(duration);
            }
        });

        this.incaMailProvidersContainer = fragmentContentView.findViewById(R.id.incaMailProvidersContainer);

        // If the providers list changes, redraw the provider buttons
        model.getVisibleIncaMailProviders().observe(getViewLifecycleOwner(), new Observer<List<IncaMailProvider>>() {
            @Override
            public void onChanged(List<IncaMailProvider> incaMailProviders) {

                // The container is rebuilt from scratch on each change, so buttons from an
                // earlier, longer list do not remain.
                incaMailProvidersContainer.removeAllViews();

                for (final IncaMailProvider eachProvider : incaMailProviders) {
                    // Inflated without a parent, so the layout params are set explicitly below.
                    // Each button spans the container's width.
                    Button button = (Button) LayoutInflater.from(getActivity()).inflate(R.layout.button1, null);
                    button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    // The label is the provider name stored under the key "default".
                    button.setText(eachProvider.getName().get("default"));
                    button.setOnClickListener(new Button.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onProviderSelected(eachProvider);
                        }
                    });

                    incaMailProvidersContainer.addView(button);
                }
            }
        });

        return fragmentContentView;
    }

    private void onProviderSelected(IncaMailProvider incaMailProvider) {

        if (incaMailProvider.isAppVersionSupported(BuildConfig.VERSION_NAME)) {

            String url = incaMailProvider.getUrl();
            // The URL is stored first, so the splash screen can find this provider through its
            // stored URL on the next launch.
            model.setProvider(url);
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            intent.putExtra(WebViewActivity.EXTRA_PROVIDED_URL, url);
            // These flags start the web view in a new task and clear the existing one. Together
            // with finish, this means back does not return to the picker.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            getActivity().startActivity(intent);
            getActivity().finish();

        } else {
            // The activity is not finished in this case, so the picker stays open behind the
            // update dialog.
            AppUpdateDialog.newInstance(incaMailProvider.getAndroidAppLink()).show(getFragmentManager(), "startAppUpdates");
        }
    }
}
