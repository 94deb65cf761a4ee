package com.jalrizo.swisspost.android.presentation.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.jalrizo.swisspost.android.R;

/**
 * Create an alert dialog to notify the user of updating the app.
 */
public class AppUpdateDialog extends DialogFragment
{
    /**
     * Key of the update URL in the fragment arguments. newInstance writes it and openUpdatePage
     * reads it.
     */
    private static final String UPDATE_URL_KEY = "UPDATE_URL_KEY";

    /**
     * Build an {@link AppUpdateDialog}.
     *
     * @param updateUrl Holds the URL to the page to update the app. Must be not null.
     * @return Return an {@link AppUpdateDialog}.
     */
    public static AppUpdateDialog newInstance(@NonNull String updateUrl)
    {
        // The URL goes into the arguments rather than a field, so it is still there when the
        // framework recreates the fragment through the empty constructor.
        AppUpdateDialog appUpdateDialog = new AppUpdateDialog();
        Bundle bundle = new Bundle();
        bundle.putString(UPDATE_URL_KEY, updateUrl);
        appUpdateDialog.setArguments(bundle);
        return appUpdateDialog;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        // The fragment's own setting decides whether back or a touch outside dismisses the dialog.
        setCancelable(false);
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(R.string.app_must_be_updated)
                .setCancelable(false)
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The update page is launched before the host activity finishes, so the
                        // view intent is started from a live activity.
                        AppUpdateDialog.this.openUpdatePage();
                        getActivity().finish();
                    }
                })
                .create();

        return dialog;
    }

    /**
     * Open the update page of the app.
     */
    private void openUpdatePage()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getArguments().getString(UPDATE_URL_KEY)));
        startActivity(intent);
    }
}
