package com.jalrizo.swisspost.android.presentation.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

/**
 * This is the basic class, all fragments in the app should derive from.
 * One functionality is to ensure that activity state changes are handled.
 */
public class BaseFragment extends Fragment
{
    private BaseViewModel baseViewModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Handle the critical actions for the activity, where the fragment is a part of.
     * Here occurs the observing of certain state changes.
     *
     * @param inflater           The system service to inflate the layout.
     * @param container          Holds the current layout of the call hierarchy.
     * @param savedInstanceState Initial state information from which it can be restored when the resource is reloaded.
     * @param baseViewModel      Holds the reference to the {@link BaseViewModel}.
     * @return Returns a view.
     */
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState, @NonNull BaseViewModel baseViewModel)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Kept for startAppUpdate, which reads the current update value from this model.
        this.baseViewModel = baseViewModel;

        // Observers are bound to the view's lifecycle, so they go with the view, and receive values
        // only while it is started. A new observer first gets the latest value already held.
        baseViewModel.getFinishActivity().observe(getViewLifecycleOwner(), new Observer<Boolean>()
        {
            @Override
            public void onChanged(Boolean finishActivity)
            {
                // Only true finishes the activity; false is ignored.
                if (finishActivity == true)
                {
                    getActivity().finish();
                }
            }
        });

        baseViewModel.getStartActivity().observe(getViewLifecycleOwner(), new Observer<MetaActivityIntent>()
        {
            @Override
            public void onChanged(MetaActivityIntent metaActivityIntent)
            {
                // Null is the cleared value of an activity already started.
                if (metaActivityIntent == null)
                {
                    return;
                }
                // Each emitted MetaActivityIntent starts one activity of its class, with its
                // extras added.
                Intent intent = new Intent(BaseFragment.this.getActivity(), metaActivityIntent.getActivityClass());
                intent.putExtras(metaActivityIntent.getExtras());
                getActivity().startActivity(intent);
                baseViewModel.clearStartActivity();
            }
        });

        baseViewModel.getStartAppUpdate().observe(getViewLifecycleOwner(), new Observer<AppUpdate>()
        {
            @Override
            public void onChanged(AppUpdate appUpdate)
            {
                // The emitted value is not used here; startAppUpdate reads it again from the
                // model.
                startAppUpdate();
            }
        });

        return view;
    }

    /**
     * This method should not be used with a {@link BaseFragment} and a {@link BaseViewModel}.
     * It throws an exception to ensure that it is not used.
     *
     * @param inflater           The system service to inflate the layout.
     * @param container          Holds the current layout of the call hierarchy.
     * @param savedInstanceState Initial state information from which it can be restored when the resource is reloaded.
     */
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Subclasses override this signature and call the four-argument version with their view
        // model. Reaching the base version always throws.
        throw new RuntimeException("the method onCreateView to call is the other with in addition the argument BaseViewModel baseViewModel");
    }

    /**
     * Open the update page of the app.
     */
    private void startAppUpdate()
    {
        AppUpdate appUpdate = baseViewModel.getStartAppUpdate().getValue();
        // A null value shows no dialog.
        if (appUpdate != null)
        {
            AppUpdateDialog appUpdateDialog = AppUpdateDialog.newInstance(appUpdate.getAppUpdateUrl());
            appUpdateDialog.show(getFragmentManager(), "startAppUpdates");
            // The shown dialog is restored with the screen, so the update is not shown again.
            baseViewModel.clearStartAppUpdate();
        }
    }
}
