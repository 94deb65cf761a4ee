/*
 * Shows AppUpdateDialog in a bare FragmentActivity and checks that back does not dismiss it. OK is
 * expected to start ACTION_VIEW on the given link and to finish the host activity.
 */
package com.jalrizo.swisspost.android.presentation.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateDialogTest {

    @Test
    public void okOpensAppLinkAndFinishesScreen() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppUpdateDialog.newInstance("https://apps.mailservice.example/android").show(activity.getSupportFragmentManager(), "update");
        shadowOf(Looper.getMainLooper()).idle();
        // A back press leaves the dialog showing, so the user cannot skip the update this way.
        ShadowDialog.getLatestDialog().onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs what the button click posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The view intent is read from the host activity's shadow, since the dialog starts it
        // through that activity.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://apps.mailservice.example/android", opened.getDataString());
        assertTrue(activity.isFinishing());
    }
}
