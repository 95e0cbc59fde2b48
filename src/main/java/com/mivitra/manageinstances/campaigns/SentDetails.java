/*
 * Shows which contacts a campaign reached and lets the user share that list as a text file.
 * onCreate parses the campaign JSON passed in the CAMPAIGN_DATA extra, turns each entry of its
 * result array into a contact and status row, and binds the rows to the list. The search box
 * filters through that same adapter. The share button runs ShareReport, which writes the adapter's
 * rows to a private file off the main thread and then hands the file to the system share chooser.
 */
package com.mivitra.manageinstances.campaigns;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.mivitra.list_View_Adapter.SentDetailsListModel;
import com.mivitra.list_View_Adapter.SentDetailsListViewAdapter;
import com.mivitra.whatspromotion.BaseActivity;
import com.mivitra.whatspromotion.R;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dimorinny.floatingtextbutton.FloatingTextButton;

public class SentDetails extends BaseActivity implements AdapterView.OnItemClickListener {

    public static final String TAG = "SentDetails";
    public ProgressDialog mProgress;
    public ListView listView;
    /**
     * Filled once in onCreate, and the adapter is built over this list.
     */
    public ArrayList<SentDetailsListModel> sentList = new ArrayList<>();
    public SentDetailsListViewAdapter adapter;
    /**
     * Stays null when the activity starts without extras. The list-filling try block below then
     * throws on it and falls into its catch, showing the placeholder.
     */
    public JSONObject campaignData;
    public LinearLayout placeHolderLayout;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sent_details);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            try {
                campaignData = new JSONObject(bundle.getString("CAMPAIGN_DATA"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        setTitle("Sent Contact Details");
        getSharedPreferences("TuitionClassManagementSystem",
                Context.MODE_PRIVATE);

        // Created here but first shown by ShareReport's constructor, so the dialog covers the
        // whole file write.
        mProgress = new ProgressDialog(this);
        mProgress.setTitle("Loading");
        mProgress.setMessage(getResources().getString(R.string.please_wait));
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            Log.e("SearchActivity Toolbar", "You have got a NULL POINTER EXCEPTION");
        }

        placeHolderLayout = (LinearLayout) findViewById(R.id.placeHolderLayout);

        listView = (ListView) findViewById(R.id.sentListview);
        listView.setOnItemClickListener(this);

        FloatingTextButton addButton = findViewById(R.id.add_button);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new task is built on each tap because an AsyncTask instance can execute only
                // once.
                new ShareReport().execute();
            }
        });
        // Reading the extra and filling the list share one try block. A missing result or bad
        // JSON skips the adapter, and the placeholder shows with no report to share.
        try {
            Log.i("DATA", campaignData.optString("team_id"));
            // getString also accepts an array value, returning its JSON text, so result parses
            // whether it is stored as a string or as an array.
            JSONArray result = new JSONArray(campaignData.getString("result"));
            for (int i = 0, l = result.length(); i < l; i++) {
                JSONObject object = result.getJSONObject(i);
                // opt getters give an empty phone number and a false status for missing fields, so
                // one incomplete entry does not abort the whole list.
                String contact = object.optString("phone_number");
                Boolean status = object.optBoolean("status");
                sentList.add(new SentDetailsListModel(contact, status));

            }
            adapter = new SentDetailsListViewAdapter(SentDetails.this, sentList);
            listView.setAdapter(adapter);
            listView.invalidateViews();
            listView.refreshDrawableState();
            // The share button stays visible only when at least one row exists. This also
            // guarantees that ShareReport always finds a non-null adapter.
            if (adapter.getCount() > 0) {
                placeHolderLayout.setVisibility(View.GONE);
            } else {
                placeHolderLayout.setVisibility(View.VISIBLE);
                addButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.i("DATA", e.toString());
            placeHolderLayout.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.search_items);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // with no contacts read there is no list to filter
                if (adapter != null) {
                    adapter.getFilter().filter(newText);
                }
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Up simply closes this screen rather than navigating to a declared parent.
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // Writes the sent contacts to a text file and offers it for sharing.
    public class ShareReport extends AsyncTask<Void, Void, File> {

        /**
         * The constructor runs on the thread that creates the task, here the click handler on the
         * main thread, so the dialog appears before the background work starts.
         */
        public ShareReport() {
            mProgress.show();
        }

        @Override
        public File doInBackground(Void... voids) {
            File file = null;


            try {
                // Internal app storage needs no permission. The file name is fixed, so each share
                // overwrites the previous report.
                File root = getApplicationContext().getFilesDir();
                String fileName = "SentReport.txt";
                file = new File(root, fileName);
                PrintStream ps = new PrintStream(file);
                // Rows are read from the adapter's own sentData list rather than from sentList.
                ArrayList<SentDetailsListModel> rows = adapter.sentData;
                for (int i = 0, rowCount = rows.size(); i < rowCount; i++) {
                    SentDetailsListModel model = rows.get(i);
                    // One line per row: the contact, a comma, then the status.
                    ps.println(model.getContacts() + "," + model.getStatus());
                }
                ps.flush();
                ps.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return file;


        }

        @Override
        public void onPostExecute(File file) {

            mProgress.dismiss();

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            Uri uri;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(SentDetails.this, "com.mivitra.whatspromotion.provider", file);

            } else {
                uri = Uri.fromFile(file);
            }

            // If the write failed before creating the file, the chooser is skipped and the user
            // only sees the dialog close.
            if (file.exists()) {
                shareIntent.setType("text/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);


                startActivity(Intent.createChooser(shareIntent, "Share File"));
            }
        }
    }
}
