/*
 * Shows the help screen and loads the three open-safe step drawables, in order, into their image
 * views.
 */
package com.jalrizo.swisspost.android;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.widget.ImageView;

public class HelpActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_activity);
        // One variable is reused for all three views, and each id must exist in help_activity;
        // otherwise findViewById returns null and setImageResource throws.
        ImageView stepImage = findViewById(R.id.imageView_step1);
        stepImage.setImageResource(R.drawable.img_open_safe_step1);

        stepImage = findViewById(R.id.imageView_step2);
        stepImage.setImageResource(R.drawable.img_open_safe_step2);

        stepImage = findViewById(R.id.imageView_step3);
        stepImage.setImageResource(R.drawable.img_open_safe_step3);


    }

}
