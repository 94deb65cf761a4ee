/*
 * Declares an empty activity that adds no behaviour to its AppCompat base.
 */
package com.jalrizo.swisspost.android.presentation.misc;

import androidx.appcompat.app.AppCompatActivity;

public class InstrumentationTestActivity extends AppCompatActivity {}
