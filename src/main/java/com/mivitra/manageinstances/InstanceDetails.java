/*
 * Opens one connected instance's campaigns or chatbots, passing on the ids ManageInstances gave.
 */
package com.mivitra.manageinstances;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.mivitra.manageinstances.campaigns.CampaignsList;
import com.mivitra.manageinstances.chatbot.ChatbotList;
import com.mivitra.whatspromotion.BaseActivity;
import com.mivitra.whatspromotion.R;

public class InstanceDetails extends BaseActivity {

    /**
     * Empty until onCreate copies them from the extras; with no extras they stay empty and are
     * passed on as such.
     */
    public String accountId = "";
    public String instanceId = "";

    /**
     * CampaignsList gets both ids, under the same keys this screen read them from.
     */
    public void Campaigns(View view) {
        Intent intent = new Intent(this, CampaignsList.class);
        intent.putExtra("ACCOUNT_ID", accountId);
        intent.putExtra("INSTANCE_ID", instanceId);
        startActivity(intent);
    }

    /**
     * ChatbotList gets only the instance id.
     */
    public void Chatbots(View view) {
        Intent intent = new Intent(this, ChatbotList.class);
        intent.putExtra("INSTANCE_ID", instanceId);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instance_details);
        setTitle("Instance Details");

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException npe) {
            Log.e("SearchActivity Toolbar", "You have got a NULL POINTER EXCEPTION");
        }

        Bundle extras = getIntent().getExtras();
        // Both fields are replaced whenever extras exist; an absent key gives null, not the empty
        // default.
        if (extras != null) {
            accountId = extras.getString("ACCOUNT_ID");
            instanceId = extras.getString("INSTANCE_ID");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes this screen and returns to the one that started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
