/*
 * Checks AboutActivity's text views and how it reacts to shaking. Version, device model and OS
 * release are shown, and each of the three links holds one clickable URL span. Accelerometer
 * events fed through the shadow SensorManager show a custom-layout toast for a strong shake while
 * the activity is resumed, but not after pause.
 */
package com.jalrizo.swisspost.android.presentation.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.jalrizo.swisspost.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    private final SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    /**
     * Sends three events with timestamps 0, 1 and 2. Each has the given acceleration on x, zero on
     * y and standard gravity on z, so only the x value differs between the weak and strong calls.
     */
    private void shake(float acceleration) {
        for (int i = 0; i < 3; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {acceleration, 0f, SensorManager.GRAVITY_EARTH}).setTimestamp(i).build());
        }
    }

    @Test
    public void showsVersionDeviceAndClickableLinks() {
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();

        // The expected version text is fixed, so any change to the displayed version breaks this
        // check.
        assertEquals("Version 5.0.0", ((TextView) about.get().findViewById(R.id.about_app_version)).getText().toString());
        assertEquals(Build.MODEL, ((TextView) about.get().findViewById(R.id.about_device)).getText().toString());
        assertEquals("Android " + Build.VERSION.RELEASE, ((TextView) about.get().findViewById(R.id.about_os)).getText().toString());
        for (int link : new int[] {R.id.about_agb_link, R.id.about_feedback_link, R.id.about_support_link}) {
            TextView text = about.get().findViewById(link);
            assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
            assertEquals(1, ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length);
        }
    }

    @Test
    public void shakeShowsCustomToastOnlyWhileResumed() {
        // The accelerometer is added before setup, so it is already present when the activity
        // starts.
        shadowOf(sensors).addSensor(accelerometer);
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();

        // An x value of 5 shows no toast, while 30 shows one whose root view is
        // toastRelativeLayout.
        shake(5f);
        assertEquals(0, ShadowToast.shownToastCount());
        shake(30f);
        assertEquals(R.id.toastRelativeLayout, ShadowToast.getLatestToast().getView().getId());

        // After pause, the same strong shake adds no toast, so the count stays at 1.
        about.pause();
        shake(30f);
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
