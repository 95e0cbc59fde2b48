/*
 * Collects a business keyword and a location, then opens WebScraper with a search phrase built
 * from them; a separate handler opens the captcha activity. StartExtractor checks the keyword
 * before the location, so only one field error shows at a time. It URL-encodes each part
 * separately around a literal " in ".
 */
package com.mivitra.LeadsExtractor;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.material.textfield.TextInputEditText;
import com.mivitra.whatspromotion.BaseActivity;
import com.mivitra.whatspromotion.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LeadsExtractorActivity extends BaseActivity {

    public TextInputEditText keywordEditText, locationEditText;
    public String keyword, location;

    /**
     * Opens the captcha screen; the View parameter lets it serve as a click handler.
     */
    public void Captcha(View view) {

        startActivity(new Intent(this, GoogleCaptchaActivity.class));
    }

    public void StartExtractor(View view) {

        keyword = keywordEditText.getText().toString();

        if (keyword.equals("")) {

            keywordEditText.setError("Please Enter Business Keyword");
        } else {

            location = locationEditText.getText().toString();

            if (location.equals("")) {

                locationEditText.setError("Please Enter Area / Location");
            } else {

                String search = "";

                try {
                    // Each part is encoded on its own while the joining words keep real spaces.
                    // For example, keyword "car repair" and location "New York" give "car+repair
                    // in New+York".
                    search = URLEncoder.encode(keyword, "utf-8") + " in " + URLEncoder.encode(location, "utf-8");
                } catch (UnsupportedEncodingException e) {

                    e.printStackTrace();
                }

                Intent intent = new Intent(this, WebScraper.class);
                // The phrase is passed to WebScraper under the key SEARCH.
                intent.putExtra("SEARCH", search);

                startActivity(intent);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leads_extractor);
        setTitle("B2B Leads Extractor");
//enable back navigation on actionbar
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException ne) {
            Log.e("SearchActivity Toolbar", "You have got a NULL POINTER EXCEPTION");
        }

        keywordEditText = findViewById(R.id.businesskeyword_edit_text);
        locationEditText = findViewById(R.id.location_edit_text);

        getSharedPreferences("TuitionClassManagementSystem", MODE_PRIVATE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        if (item.getItemId() == android.R.id.home) {

            finish(); // close this activity and return to preview activity (if there is any)
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
