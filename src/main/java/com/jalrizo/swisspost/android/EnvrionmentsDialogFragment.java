/*
 * Builds a pick-list dialog with one row per IncaMailEnvironment constant, labelled by its
 * description. Tapping a row calls setAsCurrentEnvironment on that constant, and Cancel only
 * closes the dialog.
 */
package com.jalrizo.swisspost.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.jalrizo.swisspost.android.util.IncaMailEnvironment;

public class EnvrionmentsDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The label array is filled in the same order as values(), so the index passed to onClick
        // maps back to the constant whose description was shown; for example, row 2 selects
        // environments[2].
        final IncaMailEnvironment[] environments = IncaMailEnvironment.values();
        final String [] environmentsAsStrings = new String[environments.length];

        for (int i=0;i< environments.length;i++) {
            environmentsAsStrings[i] = environments[i].getDescription();
        }

        builder.setTitle(R.string.text_select_environment_to_use)
                .setItems(environmentsAsStrings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected items
                        environments[which].setAsCurrentEnvironment();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // This handler is left empty because AlertDialog dismisses itself when a
                    // button is pressed, so Cancel changes no environment.
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
