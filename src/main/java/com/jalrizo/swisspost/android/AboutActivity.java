/*
 * Shows an about screen with the app version, device model and OS release, and makes three link
 * text views respond to taps. onCreate also creates a shake detector and registers a listener on
 * it. onResume and onPause start and stop that detector along with the activity, and each detected
 * shake shows a short custom toast. The detector must be created in onCreate before onResume runs,
 * because onResume uses it without a null check.
 */
package com.jalrizo.swisspost.android;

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

import com.jalrizo.swisspost.android.shakedetect.ShakeDetectActivity;
import com.jalrizo.swisspost.android.shakedetect.ShakeDetectActivityListener;

public class AboutActivity extends AppCompatActivity {
    private static final String TAG = AboutActivity.class.getName();

    ShakeDetectActivity shakeDetectActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        final Resources res = getResources();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        TextView appVersion;
        TextView deviceModel;
        TextView osModel;
        TextView agbLink;
        TextView feedbackLink;
        TextView supportLink;

        // If the package lookup fails, only the error is logged and the version view keeps
        // whatever text the layout gives it; the rest of the screen is still filled in.
        try {

            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The string resource acts as a format pattern, and its placeholder receives
            // versionName; the OS line below is built the same way from Build.VERSION.RELEASE.
            String output = String.format(res.getString(R.string.text_view_about_version_txt),pInfo.versionName);
            appVersion = findViewById(R.id.about_app_version);
            appVersion.setText(output);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "error reading package info", e);
        }
        deviceModel = findViewById(R.id.about_device);
        deviceModel.setText(Build.MODEL);

        String osOutput = String.format(res.getString(R.string.text_view_about_os_txt), Build.VERSION.RELEASE);
        osModel = findViewById(R.id.about_os);
        osModel.setText(osOutput);

        agbLink = findViewById(R.id.about_agb_link);
        // Without LinkMovementMethod, links inside the text would be drawn but would not respond
        // to taps; the same setup is repeated for the feedback and support links.
        agbLink.setMovementMethod(LinkMovementMethod.getInstance());

        feedbackLink = findViewById(R.id.about_feedback_link);
        feedbackLink.setMovementMethod(LinkMovementMethod.getInstance());

        supportLink = findViewById(R.id.about_support_link);
        supportLink.setMovementMethod(LinkMovementMethod.getInstance());
        shakeDetectActivity = new ShakeDetectActivity(this);
        shakeDetectActivity.addListener(new ShakeDetectActivityListener(){
            @Override
            public void shakeDetected() {
                triggerShakeDetected();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        shakeDetectActivity.onResume();
    }

    @Override
    protected void onPause() {
        // The detector is paused before super.onPause, so shakes are no longer reported once the
        // activity leaves the foreground.
        shakeDetectActivity.onPause();
        super.onPause();
    }

    /**
     * Runs from the shake listener each time a shake is reported; it inflates cust_toast_layout
     * into a new Toast shown for the short duration.
     */
    public void triggerShakeDetected() {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.cust_toast_layout,(ViewGroup) findViewById(R.id.toastRelativeLayout));
        Toast toast = new Toast(this);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }


}
