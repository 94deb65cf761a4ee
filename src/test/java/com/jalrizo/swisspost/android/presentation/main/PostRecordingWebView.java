package com.jalrizo.swisspost.android.presentation.main;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's web view, which also keeps the last URL posted to and its data. */
@Implements(WebView.class)
public class PostRecordingWebView extends ShadowWebView {

    String postedUrl;
    String postedData;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrl = url;
        postedData = new String(postData);
    }
}
