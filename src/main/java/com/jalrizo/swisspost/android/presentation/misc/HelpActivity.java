/*
 * Shows the help layout and sets the three step images in code, one drawable per step view. It
 * keeps no state and has no other lifecycle handling.
 */
package com.jalrizo.swisspost.android.presentation.misc;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalrizo.swisspost.android.R;

public class HelpActivity extends AppCompatActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must be set before the image views below can be looked up.
        setContentView(R.layout.help_activity);

        // Fill ImageView with suitable Drawables
        ((ImageView) findViewById(R.id.imageView_step1)).setImageResource(R.drawable.img_open_safe_step1);
        ((ImageView) findViewById(R.id.imageView_step2)).setImageResource(R.drawable.img_open_safe_step2);
        ((ImageView) findViewById(R.id.imageView_step3)).setImageResource(R.drawable.img_open_safe_step3);
    }

}
