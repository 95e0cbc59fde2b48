/*
 * Uploads phone numbers that the user types or pastes into a text box, one per line, as contacts
 * with the name Unknown in a chosen group. ImportContactsButton checks the input and the group
 * taken from the launching intent, then turns each line into a JSON object in contactsJson.
 * InsertRequest posts that whole array in one Volley form request. The shared ProgressDialog is
 * shown when the request starts; a successful reply dismisses it and closes the screen, and a
 * network error shows a blocking dialog whose OK button also closes it.
 */
package com.mivitra.imprtcontacts;

import com.mivitra.Server_Configuration.ServerConstants;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.mivitra.util.HeaderUtil;
import com.mivitra.whatspromotion.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.mivitra.util.AppUtils;

public class ImportManuallyActivity extends AppCompatActivity {
    /**
     * contactList holds the raw lines of the most recent button press; it is rebuilt from the text
     * box on every call to ImportContactsButton.
     */
    public ArrayList<String> contactList = new ArrayList<>(), numbers = new ArrayList<>(), names = new ArrayList<>();
    public int contactCount = 0;
    /**
     * Gets one object per entered line and is serialized as the contacts parameter when Volley
     * calls getParams, so it must be filled before InsertRequest runs.
     */
    public JSONArray contactsJson = new JSONArray();
    /**
     * Set from the GROUP_ID extra in onCreate; while it is the empty string, ImportContactsButton
     * refuses to send.
     */
    public String groupId = "";
    public SharedPreferences prefs;
    public ProgressDialog mProgress;
    public EditText contactsEditText;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_manually);
        setTitle("Import Manually");
        // getSupportActionBar returns null when the theme has no action bar; the catch lets
        // onCreate continue without the Up arrow.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            Log.e("SearchActivity Toolbar", "You have got a NULL POINTER EXCEPTION");
        }
        Bundle bundle = getIntent().getExtras();
        if(bundle != null)
        {
            groupId = bundle.getString("GROUP_ID");
        }
        prefs = getSharedPreferences("TuitionClassManagementSystem",MODE_PRIVATE);
        prefs.getString("user_mobile", "").length();
        // Created once here and shared by the anonymous response listeners.
        mProgress = new ProgressDialog(this);
        mProgress.setTitle("Loading");
        mProgress.setMessage(getResources().getString(R.string.please_wait));
        contactsEditText = findViewById(R.id.contactsEditText);
        LinearLayout resultLayout = findViewById(R.id.importTextLayout);
    }

    /**
     * Takes a View so it can act as a click handler. An empty box sets a field error and a missing
     * group shows a toast; both return before any JSON is built or a request is sent.
     */
    public void ImportContactsButton(View view){
        String input = contactsEditText.getText().toString();
        if(input.equals("")){
            contactsEditText.setError("Please Enter Contacts");
            return;
        }
        if(groupId.equals("")){
            AppUtils.showToast(this,"Please Select Group", Toast.LENGTH_SHORT);
            return;
        }
        // Splits on newline only, so "0987654321\n+919876543210" gives the two entries
        // "0987654321" and "+919876543210".
        String[] nums = input.split("\n");
        contactList = new ArrayList<>(Arrays.asList(nums));
        contactCount = 0;
        // a second press sends only what the box holds now
        contactsJson = new JSONArray();
        for(int i=0;i<contactList.size();i++){
            String conNumber = contactList.get(i);
            // a blank line between numbers is skipped
            if (conNumber.isEmpty()) {
                continue;
            }
            // drop a leading trunk prefix zero
            if(conNumber.substring(0, 1).equals("0")){
                conNumber = conNumber.substring(1,conNumber.length());
            }
            JSONObject jsonObject = new JSONObject();
            try {
                // Trace: "0987654321" loses its zero above and is sent as "987654321";
                // "+919876543210" keeps its digits and is sent as "919876543210". No country code
                // is added on this path.
                jsonObject.put("number", conNumber.replace("+",""));
                // The name value is itself a JSON-shaped string holding the fixed name Unknown and
                // a fresh random UUID, so no two name values are the same even when the numbers
                // repeat.
                jsonObject.put("name", "{\"Name\": \"Unknown\",\"random\":\""+ UUID.randomUUID().toString() +"\"}");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            contactsJson.put(jsonObject);
            contactCount++;
            contactCount++;
        }
        InsertRequest();
    }

    /**
     * Builds a new request queue on each call and posts a single form request; Volley delivers
     * both callbacks on the main thread, so they can touch views and dialogs directly.
     */
    public void InsertRequest() {
        mProgress.show();
        RequestQueue MyRequestQueue = Volley.newRequestQueue(this);
        StringRequest MyStringRequest = new StringRequest(StringRequest.Method.POST, ServerConstants.CONTACTS_DATA, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    // A reply without the response or message keys throws into the catch below. A
                    // false status shows the server's message; in both cases the progress dialog
                    // closes and the screen stays open.
                    boolean status = jsonObj.getBoolean("response");
                    String msg = jsonObj.getString("message");
                    if (status){
                        Toast.makeText(getApplicationContext(), "Action Successfully Executed", Toast.LENGTH_SHORT).show();
                        mProgress.dismiss();
                        finish();
                    } else {
                        mProgress.dismiss();
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mProgress.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.connection_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mProgress.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(ImportManuallyActivity.this);
                // Not cancelable, so the user can only leave through OK, which finishes the
                // activity.
                builder.setCancelable(false);
                builder.setTitle(getString(R.string.no_internet_title));
                builder.setMessage(getString(R.string.no_internet_message));
                builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return HeaderUtil.getHeaders();
            }

            @Override
            public Map<String, String> getParams() {
                // The form body is action=insert_contacts, the entry AppUtils.putApiKey writes
                // for api_key, team_id from prefs (empty if it was never saved), the group id, the
                // serialized contacts array and close=close.
                Map<String, String> params = AppUtils.mapOf(
                        "action", "insert_contacts"
                );
                AppUtils.putApiKey(ImportManuallyActivity.this, params, "api_key");
                params.put("team_id", prefs.getString("team_id", ""));
                params.put("group_id", groupId);
                params.put("contacts",contactsJson.toString());
                params.put("close","close");
                return params;
            }
        };
        MyRequestQueue.add(MyStringRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Handles the Up arrow enabled in onCreate by closing the screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == 100 && resultCode == RESULT_OK) {
            resultData.getData();
        }
    }
}
