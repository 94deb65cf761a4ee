/*
 * Checks that HelpActivity shows the three open-safe step drawables, matched to the image views by
 * index through the resource id each drawable was created from.
 */
package com.jalrizo.swisspost.android.presentation.misc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;

import com.jalrizo.swisspost.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void showsTheThreeStepImages() {
        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();

        int[] views = {R.id.imageView_step1, R.id.imageView_step2, R.id.imageView_step3};
        int[] images = {R.drawable.img_open_safe_step1, R.drawable.img_open_safe_step2, R.drawable.img_open_safe_step3};
        // views[i] must show images[i], so both arrays must keep the same length and order.
        for (int i = 0; i < views.length; i++) {
            assertEquals(images[i], shadowOf(((ImageView) help.findViewById(views[i])).getDrawable()).getCreatedFromResId());
        }
    }
}
