package com.jalrizo.swisspost.android.presentation.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/**
 * All live data are fluently encapsulated in order to be able to update all activities, all fragments at once.
 */
public class BaseViewModel extends AndroidViewModel
{
    // Every start of a new activity class should be handled in this component.
    private final MutableLiveData<Boolean> finishActivity = new MutableLiveData<>();
    /**
     * The getters below are package-private, so only BaseFragment observes. Subclasses in other
     * packages trigger events through the protected methods.
     */
    private final MutableLiveData<MetaActivityIntent> startActivity = new MutableLiveData<MetaActivityIntent>();
    private final MutableLiveData<AppUpdate> startAppUpdate = new MutableLiveData<>();

    public BaseViewModel(@NonNull Application application)
    {
        super(application);
    }


    /**
     * This method is to open a new activity. In this case no extras were given over to the target activity.
     *
     * @param clazz Is the class of the target activity.
     */
    protected void startActivity(@NonNull Class<? extends Activity> clazz)
    {
        // An empty bundle is passed because MetaActivityIntent takes non-null extras and
        // BaseFragment always adds them to the intent.
        startActivity.setValue(new MetaActivityIntent(clazz, new Bundle()));
    }

    /**
     * Open a new activity and give a {@link Bundle} to it.
     *
     * @param clazz Is the class of the target activity.
     * @param bundle The bundle, which holds the needed extras.
     */
    protected void startActivity(@NonNull Class<? extends Activity> clazz, Bundle bundle) {
        // BaseFragment adds this bundle to the intent as extras.
        startActivity.setValue(new MetaActivityIntent(clazz, bundle));
    }

    /**
     * Return a live data object to enable every observer to react on state change.
     *
     * @return The live data object holding the state information
     */
    LiveData<MetaActivityIntent> getStartActivity()
    {
        return startActivity;
    }

    /**
     * Return a live data object to enable every observer to close the current context.
     *
     * @return The livedata object holding the state information.
     */
    LiveData<Boolean> getFinishActivity()
    {
        return finishActivity;
    }

    /**
     * This method is to handle the finish of the current activity context.
     * The finish trigger will be called at once.
     */
    protected void finishActivity()
    {
        // This only ever sets true. Once true, a fragment that starts observing later also
        // receives it and finishes its activity.
        finishActivity.setValue(true);
    }

    /**
     * Update the app at the moment the {@link #startAppUpdate} is triggered.
     *
     * @param appUpdate The URL to the app for the update.
     */
    protected void startAppUpdate(AppUpdate appUpdate)
    {
        // setValue must run on the main thread. The value stays held until a fragment has shown
        // the update dialog, so an observer attached before that still shows it.
        startAppUpdate.setValue(appUpdate);
    }

    /**
     * Clears the activity start once a fragment has started it, so that a fragment observing
     * later, after a rotation, does not start it again.
     */
    void clearStartActivity()
    {
        startActivity.setValue(null);
    }

    /**
     * Clears the update once a fragment has shown its dialog.
     */
    void clearStartAppUpdate()
    {
        startAppUpdate.setValue(null);
    }

    /**
     * Return a live data object to enable every observer to react on state change.
     *
     * @return The livedata object holding the state information.
     */
    LiveData<AppUpdate> getStartAppUpdate()
    {
        return startAppUpdate;
    }
}
