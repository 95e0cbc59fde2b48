/*
 * Shows the contacts stored on the server for one group, lets the user tick them, and exports or
 * deletes the ticked ones. Request posts an action to the contacts endpoint through Volley. On a
 * successful reply it rebuilds fetchedContacts, contactsList and the parallel contactIds list,
 * then refreshes the adapter and the selection counters. The adapter's row callback and the
 * select-all checkbox keep selectedCount in step with the rows' check state. The floating button
 * turns the ticked rows into selectedIds and opens an options dialog that runs Request for
 * deletion or starts ShareContacts or ShareVCFContacts, which write a file and hand it to a share
 * chooser.
 */
package com.mivitra.groups;

import com.mivitra.Server_Configuration.ServerConstants;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.mivitra.list_View_Adapter.ContactsListModel;
import com.mivitra.list_View_Adapter.ContactsListViewAdapter;
import com.mivitra.list_View_Adapter.NumberClassListener;
import com.mivitra.util.HeaderUtil;
import com.mivitra.whatspromotion.BaseActivity;
import com.mivitra.whatspromotion.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dimorinny.floatingtextbutton.FloatingTextButton;

import com.mivitra.util.AppUtils;

public class ContactsActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    public static final String TAG = "ContactsActivity";
    public static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;

    /**
     * Built in onCreate around contactsList, so it must exist before the first Request reply
     * arrives.
     */
    public ContactsListViewAdapter adapter;
    public ListView listView;
    /**
     * The list the adapter was given; Request swaps its contents in place instead of replacing the
     * object, so the adapter keeps seeing the same list.
     */
    public ArrayList<ContactsListModel> contactsList = new ArrayList<>();
    /**
     * Scratch list filled from one server reply, then copied into contactsList in a single step.
     */
    public ArrayList<ContactsListModel> fetchedContacts = new ArrayList<>();
    /**
     * Server ids, index-aligned with the rows: entry i belongs to the contact whose local id is
     * "i". The floating button relies on this order to map ticked rows back to server ids.
     */
    public ArrayList<String> contactIds = new ArrayList<>();
    public ProgressDialog mProgress;
    public SharedPreferences prefs;
    public String groupId = "";
    public CheckBox selectionCheckBox;
    public TextView selectedCountTextView;
    /**
     * Number of ticked rows, changed by the adapter callback, the select-all checkbox and each
     * successful load.
     */
    public int selectedCount = 0;
    /**
     * Size of the last loaded list, used to decide when every row is ticked.
     */
    public int totalCount = 0;
    /**
     * Sent as contact_ids on every request. It stays "(" until the floating button rebuilds it
     * from the ticked rows.
     */
    public String selectedIds = "(";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 10 comes back from an activity started elsewhere; only a successful result
        // triggers a reload of the list.
        if (requestCode == 10) {
            if (resultCode == RESULT_OK) {
                Request("get_contacts");
            }
        }
    }


    /**
     * Options dialog shown once at least one contact is ticked. It cannot be cancelled by back or
     * outside taps, so every path leaves through a button or the close icon.
     */
    public void MoreOptionDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_contacts_more_option);
        ImageView closeImageView = dialog.findViewById(R.id.closeImageView);
        Button exportTextButton = dialog.findViewById(R.id.exportTextButton);
        Button exportCSVButton = dialog.findViewById(R.id.exportCSVButton);
        Button exportVsfButton = dialog.findViewById(R.id.exportVsfButton);
        Button deleteContactsButton = dialog.findViewById(R.id.deleteContactsButton);
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        exportTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                new ShareContacts().execute();
            }
        });
        exportCSVButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The CSV button only closes the dialog and is hidden right after its listener is set, so
        // it never appears.
        exportCSVButton.setVisibility(View.GONE);
        exportVsfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                new ShareVCFContacts().execute();
            }
        });
        deleteContactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A short tap only shows a hint; deletion needs the long press below, to guard
                // against accidental taps.
                AppUtils.showToast(ContactsActivity.this, "Long Press to Delete", Toast.LENGTH_SHORT);
            }
        });
        deleteContactsButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                dialog.dismiss();
                // Sends the deleted_contacts action with the selectedIds built by the floating
                // button. The reply goes through the same parser as a load, so a true response
                // with data redraws the list.
                Request("deleted_contacts");
                return true;
            }
        });
        Window dialogWindow = dialog.getWindow();
        // Full width with a transparent background lets the dialog layout draw its own rounded or
        // padded frame.
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
    }

    /**
     * Shows the progress dialog, then posts the given action with the group, team and selected
     * ids. Both the reply and the error path dismiss the dialog.
     */
    public void Request(final String function) {
        mProgress.show();
        // A fresh queue is created for every call instead of reusing one held by the activity.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        StringRequest mStringRequest = new StringRequest(Request.Method.POST, ServerConstants.CONTACTS_DATA,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Cleared before parsing, so a reply with response true replaces the
                        // previous contents instead of adding to them. The ids are gathered apart
                        // and replace contactIds only with the rows, so both stay in step.
                        fetchedContacts.clear();
                        ArrayList<String> fetchedIds = new ArrayList<>();
                        try {
                            JSONObject object = new JSONObject(response);
                            boolean rsp = object.getBoolean("response");
                            object.getString("message");
                            if (rsp) {
                                JSONArray arrayData = object.optJSONArray("data");
                                int dataLength = arrayData.length();
                                int j = 0;
                                for (int i = 0; i < dataLength; i++) {
                                    JSONObject dataObj = arrayData.getJSONObject(i);
                                    String id = dataObj.optString("id");
                                    String nameJson = dataObj.optString("name");
                                    // The "name" field holds a JSON object encoded as a string, so
                                    // it is parsed a second time to read its "Name" key.
                                    JSONObject contactObj = new JSONObject(nameJson);
                                    String name = contactObj.getString("Name");
                                    String phone = dataObj.optString("phone");

                                    // Every fetched contact starts ticked and gets a local id from
                                    // the running counter j. For example, a reply with three
                                    // entries yields ids "0", "1" and "2", matching contactIds
                                    // positions 0 to 2.
                                    fetchedContacts.add(new ContactsListModel(j + "", name, phone, true));
                                    fetchedIds.add(id);
                                    j++;
                                }
                                contactsList.clear();
                                // Copied only after the whole array parsed. A JSON error partway
                                // through leaves contactsList showing the previous data.
                                contactsList.addAll(fetchedContacts);
                                contactIds.clear();
                                contactIds.addAll(fetchedIds);
                                adapter.notifyDataSetChanged();
                                listView.invalidateViews();
                                mProgress.dismiss();
                                // All rows arrive ticked, so selected and total both equal the
                                // list size. The checkbox is checked unless the list is empty.
                                selectedCount = contactsList.size();
                                totalCount = contactsList.size();
                                selectedCountTextView.setText(selectedCount + " Contacts Selected");
                                if (totalCount == 0){
                                    selectionCheckBox.setChecked(false);
                                }else{
                                    selectionCheckBox.setChecked(true);
                                }
                            }

                            // Also reached when response is false, so the dialog closes even when
                            // no data is applied.
                            mProgress.dismiss();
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
                // Any network or server error shows this blocking alert. Its OK button closes the
                // whole activity rather than offering a retry.
                AlertDialog.Builder builder = new AlertDialog.Builder(ContactsActivity.this);
                builder.setCancelable(false);
                builder.setTitle(getString(R.string.no_internet_title));
                builder.setMessage(getString(R.string.no_internet_message));
                builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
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
                Map<String, String> map = new HashMap<>();
                map.put("action", function);
                AppUtils.putApiKey(ContactsActivity.this, map, "api_key");
                // team_id comes from the shared preferences file read in onCreate and is sent
                // empty if never stored.
                map.put("team_id", prefs.getString("team_id", ""));
                map.put("group_id", groupId);
                map.put("contact_ids", selectedIds);
                map.put("close", "close");

                return map;
            }
        };
        requestQueue.add(mStringRequest);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Bundle extras = getIntent().getExtras();
        // Without extras, groupId stays empty and is sent as an empty group_id.
        if (extras != null) {
            groupId = extras.getString("GROUP_ID");
        }
        this.setTitle("Contacts List");
        // Must be assigned before Request runs, since getParams reads team_id from it.
        prefs = getSharedPreferences("TuitionClassManagementSystem", Context.MODE_PRIVATE);
        prefs.getString("user_mobile", "").length();

        mProgress = new ProgressDialog(this);
        mProgress.setTitle("Loading");
        mProgress.setMessage(getResources().getString(R.string.please_wait));



        try {
            //noinspection ConstantConditions
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            Log.e("SearchActivity Toolbar", "You have got a NULL POINTER EXCEPTION");
        }

        LinearLayout placeHolderLayout = findViewById(R.id.placeHolderLayout);

        listView = findViewById(R.id.groupListview);

        selectionCheckBox = findViewById(R.id.selectionCheckBox);
        selectedCountTextView = findViewById(R.id.contactsSelectedTextView);

        // The callback fires when a row's tick changes: true adds one to selectedCount, false
        // removes one. The header checkbox is cleared at zero and set when the count reaches
        // totalCount.
        adapter = new ContactsListViewAdapter(ContactsActivity.this, contactsList, new NumberClassListener() {
            @Override
            public void callback(boolean status) {
                if (status){
                    selectedCount++;
                }else{
                    selectedCount--;
                }
                selectedCountTextView.setText(selectedCount + " Contacts Selected");
                // Counts in between leave the header checkbox as it was.
                if (selectedCount == 0){
                    selectionCheckBox.setChecked(false);

                }
                if (selectedCount == totalCount){
                    selectionCheckBox.setChecked(true);
                }
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        FloatingTextButton myFAB = (FloatingTextButton) findViewById(R.id.add_button);
        myFAB.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Rebuilt from scratch on each press so ticks from an earlier press do not linger.
                selectedIds = "(";
                int selectedContactCount = 0;
                // Walks the adapter's unfiltered list by index and uses the same index into
                // contactIds. This works only while groupDataOriginal keeps the order in which
                // Request added rows.
                ArrayList<ContactsListModel> allContacts = adapter.groupDataOriginal;
                for(int i=0; i < allContacts.size();i++) {
                    if (allContacts.get(i).getContactStatus()) {
                        // Each ticked row's server id is joined onto the text built so far, with
                        // "," as the separator.
                        selectedIds = selectedIds + contactIds.get(i) + ",";
                        selectedContactCount++;
                    }

                }
                // The closing "0)" is joined on last, so the sent value always ends the bracketed
                // list with a 0 entry even when nothing was ticked.
                selectedIds = selectedIds + "0)";
                // The options dialog opens only when at least one row is ticked; otherwise a short
                // toast asks for a selection.
                if (selectedContactCount > 0) {
                    MoreOptionDialog();
                }else{
                    AppUtils.showToast(ContactsActivity.this, "Please select at lease one contact", Toast.LENGTH_SHORT);
                }
            }
        });
        selectionCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the adapter's groupData, the list the search filter works on, so
                // select-all reaches only the rows that match the current query.
                ArrayList<ContactsListModel> mFilteredList = adapter.groupData;
                if (((CheckBox) v).isChecked()){
                    for (int i = 0; i < contactsList.size(); i++) {
                        // Ticks a row only if it appears in groupData. Rows hidden by the search
                        // keep their state, and selectedCount becomes the number of visible rows.
                        if (mFilteredList.contains(contactsList.get(i))) {
                            contactsList.get(i).setContactStatus(true);
                        }

                    }
                    selectedCount = mFilteredList.size();
                    selectedCountTextView.setText(selectedCount + " Contacts Selected");
                }else{
                    // Unticking clears every contact, hidden or not, and resets the count to zero.
                    for (int i = 0; i < contactsList.size(); i++) {
                        contactsList.get(i).setContactStatus(false);

                    }
                    selectedCount = 0;
                    selectedCountTextView.setText(selectedCount + " Contacts Selected");
                }
                // Forces every visible row to redraw with its new tick state.
                adapter.notifyDataSetInvalidated();
            }
        });
        // Issued last, after the adapter, list view and counter views exist, because the reply
        // handler uses all of them.
        Request("get_contacts");

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_menu, menu);

        MenuItem item = menu.findItem(R.id.search_items);
        SearchView searchView = (SearchView) item.getActionView();


        // Only text changes are handled; submitting returns false so the SearchView keeps its
        // default behaviour.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke re-filters the adapter. This changes which rows select-all and
                // both exports see, since they read groupData.
                adapter.getFilter().filter(newText);
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked.
        if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
            //we have the permission
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Request("get_contacts");
            } else {
                //if the permission is denied
                finish();
                // The toast is still shown after finish(), because finishing does not stop the
                // rest of the method.
                Toast.makeText(ContactsActivity.this, "Until you grant the permission, we can't display the names", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Row taps do nothing here; ticking is handled inside the adapter through its callback.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    }

    /**
     * Writes the ticked rows in adapter.groupData to a vCard file and shares it. Which rows are
     * written depends on the current search and on their tick state.
     */
    public class ShareVCFContacts extends AsyncTask<Void, Void, File> {
        public ShareVCFContacts() {
            // The constructor runs on the thread that creates the task, the UI thread here, so the
            // progress dialog opens before background work starts.
            mProgress.show();
        }

        @Override
        public File doInBackground(Void... voids) {
            File path = ContactsActivity.this.getApplicationContext().getFilesDir();
            // A fixed name in the app's private files directory, so each export overwrites the
            // previous file.
            File file = new File(path, "whatspromo.vcf");

            try {
                FileWriter outFile = new FileWriter(file);
                ArrayList<ContactsListModel> mFilteredList = adapter.groupData;
                for(int i=0; i < mFilteredList.size();i++) {
                    ContactsListModel contact = mFilteredList.get(i);
                    if (!contact.getContactStatus()) {
                        continue;
                    }
                    // Each card is framed by BEGIN and END lines ending in CRLF, as vCard
                    // requires.
                    outFile.write("BEGIN:VCARD\r\n");
                    outFile.write("VERSION:2.1\r\n");

                        // The N line puts the local row id in the family-name slot and the name in
                        // the given-name slot. For row "0" named A this gives "N:0;A;;;" and "FN:A
                        // 0".
                        outFile.write("N:" + contact.getContactID() + ";" + contact.getContactName() + ";;;\r\n");
                        outFile.write("FN:" + contact.getContactName() + " " + contact.getContactID() + "\r\n");
                        outFile.write("TEL;CELL:" + contact.getContactNumber() + "\r\n");

                    outFile.write("END:VCARD\r\n");
                }

                outFile.close();
            } catch (IOException e) {
                // On a write error the file may be partial or missing; onPostExecute checks that
                // it exists before sharing.
                e.printStackTrace();
            }
            return file;
        }

        @Override
        public void onPostExecute(File file) {
            mProgress.dismiss();
            // Share File Method
            Intent fileIntent = new Intent(Intent.ACTION_SEND);

            Uri uri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(ContactsActivity.this, "com.mivitra.whatspromotion.provider", file);
            } else {
                uri = Uri.fromFile(file);
            }
            // If writing failed and no file exists, the progress dialog still closes but no
            // chooser opens.
            if (file.exists()) {
                fileIntent.setType("text/*");
                fileIntent.putExtra(Intent.EXTRA_STREAM, uri);

                startActivity(Intent.createChooser(fileIntent, "Share File"));
            }
        }
    }
    /**
     * Same flow as the vCard export, but writes a plain text file with one line per contact.
     */
    public class ShareContacts extends AsyncTask<Void, Void, File> {

        public ShareContacts() {
            mProgress.show();
        }

        @Override
        public File doInBackground(Void... voids) {
            File path = ContactsActivity.this.getApplicationContext().getFilesDir();
            File file = new File(path, "whatspromo.txt");

            try {
                // PrintStream's file constructor throws FileNotFoundException, an IOException, so
                // a directory that cannot be written lands in the catch below.
                PrintStream outFile = new PrintStream(file);
                ArrayList<ContactsListModel> mFilteredList = adapter.groupData;
                for(int i=0; i < mFilteredList.size();i++){
                    ContactsListModel contact = mFilteredList.get(i);
                    if (!contact.getContactStatus()) {
                        continue;
                    }
                    // Each line is name, comma, number; a name that contains a comma makes the
                    // line ambiguous to split.
                    outFile.println(contact.getContactName() + "," + contact.getContactNumber());
                }

                outFile.flush();
                outFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return file;
        }

        @Override
        public void onPostExecute(File file) {
            mProgress.dismiss();
            // Share File Method
            Intent fileIntent = new Intent(Intent.ACTION_SEND);

            Uri uri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(ContactsActivity.this, "com.mivitra.whatspromotion.provider", file);
            } else {
                uri = Uri.fromFile(file);
            }
            if (file.exists()) {
                fileIntent.setType("text/*");
                fileIntent.putExtra(Intent.EXTRA_STREAM, uri);

                startActivity(Intent.createChooser(fileIntent, "Share File"));
            }
        }
    }
}
