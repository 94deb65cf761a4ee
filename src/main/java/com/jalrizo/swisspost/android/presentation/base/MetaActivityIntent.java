package com.jalrizo.swisspost.android.presentation.base;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * This class holds the required information to start a new activity.
 */
public class MetaActivityIntent {
    /**
     * Both fields are set once in the constructor and have no setters.
     */
    private Class<? extends Activity> mActivityClass;
    private Bundle mExtras;

    /**
     * This constructor holds the necessary information to start an activity and give it the required extras.
     * @param activityClass The class of the target context.
     * @param extras The extras to give over to the target context.
     */
    public MetaActivityIntent(@NonNull Class<? extends Activity>  activityClass, @NonNull Bundle extras)
    {
        mActivityClass = activityClass;
        // The bundle is stored as given, not copied. Changes made to it before BaseFragment builds
        // the intent are sent along.
        mExtras = extras;
    }

    /**
     * Gets the class of the target context.
     * @return The class of the target context.
     */
    public Class<? extends Activity> getActivityClass()
    {
        return mActivityClass;
    }

    /**
     * Gets the extras bundle.
     * @return The extras for the target context.
     */
    public Bundle getExtras() {
        return mExtras;
    }
}
