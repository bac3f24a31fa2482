/*
 * Shows the HTML passed in the "webData" intent extra in a WebView that fills the screen, loaded
 * as UTF-8 "text/html" with a null base URL.
 */
package com.ixvora.ixvora;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

public class HowItWorksActivity extends FragmentActivity{
    WebView web;
    String webData;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webData = getIntent().getStringExtra("webData");
        web = new WebView(this);
        web.loadDataWithBaseURL(null, webData, "text/html", "utf-8", null);
        setContentView(web);
    }

}
