/*
 * Imports contacts from a plain text file and uploads them to a group. The file either arrives as
 * an ACTION_SEND share or is chosen through the system document picker. ImportContacts reads it
 * line by line, and AddContact normalizes each number and appends it to names, numbers and
 * contactsJson; the result panel then shows how many numbers were found. ImportContactsButton only
 * checks the group before InsertRequest posts contactsJson, so a file has to be parsed first for
 * anything to be sent. The progress dialog closes the screen on a successful reply, and a network
 * error shows a blocking dialog that closes it on OK.
 */
package com.mivitra.imprtcontacts;

import com.mivitra.Server_Configuration.ServerConstants;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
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

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.mivitra.util.AppUtils;

public class ImportTextFileActivity extends AppCompatActivity {
    /**
     * numbers holds the normalized numbers; its size is the count shown to the user and it is also
     * used for the duplicate check in ImportContacts.
     */
    public ArrayList<String> contactList = new ArrayList<>(), numbers = new ArrayList<>(), names = new ArrayList<>();
    public SharedPreferences prefs;
    public TextView contactsFoundText;
    public LinearLayout resultLayout;
    public int contactCount = 0;
    /**
     * Filled by AddContact and serialized as the contacts parameter in getParams.
     */
    public JSONArray contactsJson = new JSONArray();
    /**
     * Stays empty when no GROUP_ID extra came with the intent, which makes ImportContactsButton
     * stop with a toast.
     */
    public String groupId = "";
    public ProgressDialog mProgress;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_text_file);
        setTitle("Import Text");
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            Log.e("SearchActivity Toolbar", "You have got a NULL POINTER EXCEPTION");
        }
        Bundle bundle = getIntent().getExtras();
        if(bundle != null)
        {
            groupId = bundle.getString("GROUP_ID", "");
        }
        prefs = getSharedPreferences("TuitionClassManagementSystem",MODE_PRIVATE);
        prefs.getString("user_mobile", "").length();
        mProgress = new ProgressDialog(this);
        mProgress.setTitle("Loading");
        mProgress.setMessage(getResources().getString(R.string.please_wait));
        resultLayout = findViewById(R.id.importTextLayout);
        contactsFoundText = findViewById(R.id.contactsFoundTextView);
        // Stays hidden until ImportContacts finds at least one number.
        resultLayout.setVisibility(View.GONE);

        // a text file shared into the app
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // Only a send whose MIME type contains text/ is handled. The file comes as the
        // EXTRA_STREAM Uri, and its path must contain .txt, otherwise a toast reports an invalid
        // file type.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.contains("text/")) {
                Uri uri;
                uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                // shared text with no file is no text file either
                if(uri != null && uri.getPath().contains(".txt")){
                    ImportContacts(uri);
                }else{
                    AppUtils.showToast(this,"Invalid File Type",Toast.LENGTH_LONG);
                }
            }
        }
    }

    /**
     * Values shorter than three characters are dropped before cleaning. Spaces, dashes and
     * underscores are then removed, so "98 765-43_210" becomes "9876543210"; a value of only
     * those is dropped too.
     */
    public void AddContact(String name,String number){
        if(number.length() < 3){
            return;
        }
        number = number.replace(" ","").replace("-","").replace("_","");
        if (number.isEmpty()) {
            return;
        }
        // numbers without an international prefix get the saved country code
        if(!number.contains("+")) {
            if (number.substring(0, 1).equals("0")) {
                number = number.substring(1, number.length());
            }
            // Trace: "09876543210" loses its zero to give "9876543210", and with the default "+91"
            // becomes "+919876543210". That value goes into numbers, and the JSON below gets
            // "919876543210".
            number = prefs.getString("country_calling_code", "+91") + number;
        }
        names.add(name);
        numbers.add(number);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("number", number.replace("+",""));
            // The given name is placed into a JSON-shaped string next to a fresh random UUID,
            // making every name value distinct.
            jsonObject.put("name", "{\"Name\": "+JSONObject.quote(name)+",\"random\":\""+ UUID.randomUUID().toString() +"\"}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        contactsJson.put(jsonObject);
        contactCount++;
    }

    /**
     * ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits the picker to openable text/plain
     * documents; the chosen Uri comes back to onActivityResult under request code 100.
     */
    public void FileButton(View view) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        startActivityForResult(intent, 100);
    }

    /**
     * Clears names, numbers and contactsJson so the count and the upload hold only this file. A
     * FileNotFoundException from opening or an IOException while reading is swallowed, and any
     * lines already added stay in place and are counted below.
     */
    public void ImportContacts(Uri uri) {
        names.clear();
        numbers.clear();
        contactsJson = new JSONArray();
        ContentResolver cr = getContentResolver();
        InputStream inputStream = null;
        try {
            inputStream = cr.openInputStream(uri);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            try {
                // each line is either "name,number" or just a number
                while ((line = reader.readLine()) != null) {
                    if (line.contains(",")) {
                        // "Sam,98765" gives the name Sam and the number 98765. "98765," splits
                        // into one element because split drops trailing empty strings, so it is
                        // added as Unknown.
                        String arr[] = line.split(",");
                        // The raw second field is compared against numbers, which holds normalized
                        // values such as "+9198765", before any cleaning is done.
                        if(arr.length > 1 && numbers.contains(arr[1])){
                            continue;
                        }
                        if (arr.length > 1) {
                            AddContact(arr[0], arr[1]);
                        } else if (arr.length == 1) {
                            AddContact("Unknown", arr[0]);
                        }
                    }else{
                        // A line without a comma is taken whole as the number; blank lines end up
                        // dropped by the length check in AddContact.
                        AddContact("Unknown", line);
                    }
                }
                reader.close();
            } catch (IOException e) {
            }
        } catch (FileNotFoundException e) {
        }
        // Reports the count from numbers, so entries rejected by AddContact's length check are not
        // included.
        if (numbers.size() == 0) {
            AppUtils.showToast(this, "No Contacts Found", Toast.LENGTH_LONG);
            resultLayout.setVisibility(View.GONE);
        } else {
            Toast.makeText(getApplicationContext(), numbers.size() + " contacts found", Toast.LENGTH_LONG).show();
            contactsFoundText.setText(numbers.size()+" contacts found");
            resultLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends whatever contactsJson currently holds; only a missing group blocks the request.
     */
    public void ImportContactsButton(View view){
        if(groupId.equals("")){
            AppUtils.showToast(this,"Please Select Group", Toast.LENGTH_SHORT);
            return;
        }
        InsertRequest();
    }
    public void InsertRequest() {
        mProgress.show();
        RequestQueue MyRequestQueue = Volley.newRequestQueue(this);
        StringRequest MyStringRequest = new StringRequest(StringRequest.Method.POST, ServerConstants.CONTACTS_DATA, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    boolean status = jsonObj.getBoolean("response");
                    String msg = jsonObj.getString("message");
                    // Only a true response closes the screen; a false one shows the server's
                    // message and a reply missing either key is reported, both keeping it open.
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
                AlertDialog.Builder builder = new AlertDialog.Builder(ImportTextFileActivity.this);
                // Not cancelable, so OK is the only way out, and it finishes the activity.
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
                // The same form body as the manual import: action, the api_key entry from
                // AppUtils.putApiKey, team_id from prefs (empty by default), group_id, the
                // contacts array and close.
                Map<String, String> params = AppUtils.mapOf(
                        "action", "insert_contacts"
                );
                AppUtils.putApiKey(ImportTextFileActivity.this, params, "api_key");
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
            // Handles the picker started by FileButton and parses the chosen document straight
            // away, which refreshes the count and the result panel.
            ImportContacts(resultData.getData());
        }
    }
}
