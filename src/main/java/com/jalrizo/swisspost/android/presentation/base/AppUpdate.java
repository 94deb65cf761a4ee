package com.jalrizo.swisspost.android.presentation.base;

import androidx.annotation.NonNull;

/**
 * This is a data class with a single field.
 * This field has to be optional and, therefore, it is encapsulated into a class (simplifies observer).
 */
public class AppUpdate
{
    /**
     * Set only by the constructor and never changed. BaseFragment passes it to AppUpdateDialog as
     * the page to open.
     */
    private String appUpdateUrl;

    /**
     * Build an {@link AppUpdate} instance.
     *
     * @param appUpdateUrl The URL to the update must be not null.
     */
    public AppUpdate(@NonNull String appUpdateUrl)
    {
        this.appUpdateUrl = appUpdateUrl;
    }


    /**
     * Get the URL to the update page of the app.
     *
     * @return The update page URL.
     */
    public String getAppUpdateUrl()
    {
        return appUpdateUrl;
    }
}
