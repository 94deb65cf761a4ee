/*
 * Fills an about screen with the app version, device model and OS release, makes three text views'
 * links clickable, and shows a custom toast whenever the phone is shaken. onCreate builds the view
 * and registers a shake listener on a ShakeDetectActivity helper. onResume and onPause start and
 * stop that helper in step with the activity, so detection runs only while the screen is in the
 * foreground.
 */
package com.jalrizo.swisspost.android.presentation.misc;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalrizo.swisspost.android.R;
import com.jalrizo.swisspost.android.shakedetect.ShakeDetectActivity;
import com.jalrizo.swisspost.android.shakedetect.ShakeDetectActivityListener;

public class AboutActivity extends AppCompatActivity {

    private static final String TAG = AboutActivity.class.getName();

    /**
     * Created in onCreate, so onResume and onPause rely on onCreate having run first.
     */
    ShakeDetectActivity shakeDetectActivity;

    // ********** Activity Lifecycle ******************************

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Resources resources = getResources();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_activity);

        // Fill version number
        try {
            // Looks up this app's own package. On NameNotFoundException the version view keeps
            // whatever text the layout gives it, and only an error is logged.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The string resource is a format pattern whose placeholder receives versionName.
            String version = String.format(resources.getString(R.string.text_view_about_version_txt), packageInfo.versionName);

            TextView txtView = findViewById(R.id.about_app_version);
            txtView.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "error reading package info", e);
        }

        // Fill device product name
        ((TextView) findViewById(R.id.about_device)).setText(Build.MODEL);

        // Fill device OS version
        String systemVersion = String.format(resources.getString(R.string.text_view_about_os_txt), Build.VERSION.RELEASE);
        ((TextView) findViewById(R.id.about_os)).setText(systemVersion);

        // Enable links
        ((TextView) findViewById(R.id.about_agb_link)).setMovementMethod(LinkMovementMethod.getInstance());

        ((TextView) findViewById(R.id.about_feedback_link)).setMovementMethod(LinkMovementMethod.getInstance());

        ((TextView) findViewById(R.id.about_support_link)).setMovementMethod(LinkMovementMethod.getInstance());


        shakeDetectActivity = new ShakeDetectActivity(this);

        shakeDetectActivity.addListener(new ShakeDetectActivityListener() {

            @Override
            public void shakeDetected() {
                triggerShakeDetected();
            }
        });
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Resumed after super so detection begins only once the activity is in the foreground.
        shakeDetectActivity.onResume();
    }

    @Override
    protected void onPause() {

        // Paused before super.onPause so no shake is reported while the activity is leaving the
        // foreground.
        shakeDetectActivity.onPause();

        super.onPause();
    }


    /**
     * Inflates the custom toast layout and shows it briefly. It is called from the shake listener,
     * so each detected shake shows one more toast.
     */
    public void triggerShakeDetected() {
        LayoutInflater inflater = getLayoutInflater();
        View toastLayout = inflater.inflate(R.layout.cust_toast_layout, (ViewGroup) findViewById(R.id.toastRelativeLayout));

        Toast toast = new Toast(this);
        toast.setView(toastLayout);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

}
