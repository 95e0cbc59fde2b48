/*
 * Opens the local search page in a WebView, as WebScraper does, so the user can answer the search
 * engine's check by hand. The WebViews share cookies, so WebScraper's next run gets through.
 */
package com.mivitra.LeadsExtractor;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.mivitra.whatspromotion.R;

public class GoogleCaptchaActivity extends AppCompatActivity {

    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_captcha);
        setTitle("Verify Search");

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            Log.e("SearchActivity Toolbar", "You have got a NULL POINTER EXCEPTION");
        }

        webView = (WebView) findViewById(R.id.captchaWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Pages open inside the WebView rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        // The same agent as WebScraper, so the check answered here is the one its searches meet.
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/85.0.4183.102 Safari/537.36");
        webView.loadUrl("https://www.google.com/search?tbm=lcl&q=business");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
