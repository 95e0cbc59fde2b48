/*
 * Shows the code that links a WhatsApp account to the new instance. Done or back returns to
 * ManageInstances, which reloads its list in onResume.
 */
package com.mivitra.manageinstances;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mivitra.whatspromotion.R;

public class CreateNewInstance extends AppCompatActivity {

    /**
     * Takes a View so it can serve as a click handler; it only finishes, the same as the Up arrow.
     */
    public void Done(View view) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_new_instance);
        setTitle("Link WhatsApp");

        try {
            // Throws when the activity has no action bar; the screen then works without the Up
            // arrow.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException npe) {
            Log.e("SearchActivity Toolbar", "You have got a NULL POINTER EXCEPTION");
        }

        Bundle extras = getIntent().getExtras();
        // Without extras, both text views keep the text from the layout.
        if (extras != null) {
            ((TextView) findViewById(R.id.codeTextView)).setText(extras.getString("CODE"));
            ((TextView) findViewById(R.id.instanceIdTextView)).setText("Instance ID: " + extras.getString("INSTANCE_ID"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up arrow; other items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
