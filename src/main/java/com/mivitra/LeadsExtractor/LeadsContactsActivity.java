/*
 * Shows the contacts collected by WebScraper in a checkable list, lets the user pick or create a
 * group on the server, and uploads the ticked contacts into that group. onCreate takes the shared
 * contactsData list and wires the adapter, whose callback keeps selectedCount in step with each
 * tick. It then calls Request to fill the group spinner. The spinner listener sets
 * selectedGroupId, which the add button checks before it builds contactsJson and calls
 * InsertRequest. GroupRequest is started from the add-group dialog; it posts a new name and
 * rebuilds the spinner from the reply the same way Request does. All three calls post form fields
 * through Volley with the same headers and the team_id from prefs.
 */
package com.mivitra.LeadsExtractor;

import com.mivitra.Server_Configuration.ServerConstants;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.textfield.TextInputEditText;
import com.mivitra.list_View_Adapter.LeadsNumbersListModel;
import com.mivitra.list_View_Adapter.LeadsNumbersListViewAdapter;
import com.mivitra.list_View_Adapter.NumberClassListener;
import com.mivitra.util.HeaderUtil;
import com.mivitra.whatspromotion.BaseActivity;
import com.mivitra.whatspromotion.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dimorinny.floatingtextbutton.FloatingTextButton;

import com.mivitra.util.AppUtils;

/**
 * Registers itself as the list view's item click listener in onCreate, but its onItemClick body is
 * empty, so row taps do nothing here.
 */
public class LeadsContactsActivity extends BaseActivity implements android.widget.AdapterView.OnItemClickListener {

    public static final String TAG = "LeadsContactsActivity";
    /**
     * Read for team_id by every request; it is opened in onCreate, so none of the request methods
     * may run before that.
     */
    public SharedPreferences prefs;
    public static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;
    /**
     * Replaced in onCreate by the list reference held in WebScraper.contactsData, so the adapter,
     * the select-all box and the counters all work on those same model objects.
     */
    public ArrayList<LeadsNumbersListModel> contactsData = new ArrayList<>();
    /**
     * One shared progress dialog, shown at the start of each request and dismissed from its
     * callbacks.
     */
    public ProgressDialog mProgress;
    public LeadsNumbersListViewAdapter contactsAdapter;
    public Spinner groupSpinner;
    public ListView contactsListView;

    /**
     * Parallel lists rebuilt from each group reply; index 0 of each holds the "Select Group"
     * placeholder with id "0", so spinner position p maps straight to groupIds.get(p) and
     * groupNames.get(p).
     */
    public List<String> groupIds = new ArrayList<>();
    public List<String> groupNames = new ArrayList<>();
    public List<String> spinnerLabels = new ArrayList<>();

    /**
     * selectedGroupId stays empty until a real group is picked, and the add button refuses to
     * upload while it is empty; selectedGroupName is set by the spinner and also by the add-group
     * dialog just before GroupRequest sends it.
     */
    public String selectedGroupId = "", selectedGroupName = "";
    /**
     * selectedCount moves by one per tick through the adapter callback and is reset by the
     * select-all box; totalCount is fixed at the list size in onCreate and is used to tick the box
     * once every contact is selected.
     */
    public int selectedCount = 0, totalCount = 0;
    public CheckBox selectionCheckBox;
    public TextView selectedCountView;
    /**
     * Filled with one object per ticked contact when the add button is pressed, then sent as a
     * single string in the contacts field of InsertRequest.
     */
    public JSONArray contactsJson = new JSONArray();


    /**
     * Shows a non-cancelable dialog that asks for a group name; the close icon is the only way out
     * without saving.
     */
    public void AddGroupDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_add_group);

        final TextInputEditText text = dialog.findViewById(R.id.groupname_edit_text);
        text.requestFocus();

        ImageView close = dialog.findViewById(R.id.closeImageView);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        Button saveButton = dialog.findViewById(R.id.saveButton);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // AppUtils.textEquals decides whether the field counts as blank; if it does, an error
                // is shown on the field and the dialog stays open.
                if (AppUtils.textEquals(text, "")) {
                    text.setError("Enter Group Name");
                } else {

                    // The name is stored in the field first because GroupRequest reads
                    // selectedGroupName only when Volley builds the request body through
                    // getParams.
                    selectedGroupName = text.getText().toString();
                    dialog.dismiss();
                    GroupRequest();
                }
            }
        });

        Window window = dialog.getWindow();
        // Widens the dialog to the screen width and clears the window's default background, so
        // only the layout's own drawing is visible.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
    }

    /**
     * Posts action insert_group with the current selectedGroupId and selectedGroupName. Its reply
     * is handled like get_groups: a list of groups that replaces the spinner contents.
     */
    public void GroupRequest() {

        mProgress.show();
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, ServerConstants.GROUP_DATA, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    final JSONObject responseJSONObject = new JSONObject(response);
                    boolean result = responseJSONObject.getBoolean("response");
                    String message = responseJSONObject.getString("message");

                    if (result) {
                        // The lists are cleared before a good reply is parsed, so each reply fully
                        // replaces the previous set of groups rather than adding to it; a refused or
                        // broken reply keeps the spinner as it was.
                        groupIds.clear();
                        groupNames.clear();
                        spinnerLabels.clear();

                        // Each entry's id and name land at the same index in groupIds, groupNames
                        // and spinnerLabels, keeping the three lists aligned.
                        JSONArray dataArray = responseJSONObject.optJSONArray("data");
                        int no = dataArray.length();

                        for (int i = 0; i < no; i++) {

                            JSONObject dataObject = dataArray.getJSONObject(i);

                            String id = dataObject.optString("id");
                            String name = dataObject.optString("name");
                            String count = dataObject.optString("count");

                            groupIds.add(id);
                            groupNames.add(name);
                            spinnerLabels.add(name);
                        }

                        // The placeholder is inserted at index 0 after the loop, which shifts
                        // every group up by one. For example, groups A (id 7) and B (id 9) become
                        // labels [Select Group, A, B] and ids [0, 7, 9], so spinner position 2
                        // yields id 9.
                        groupNames.add(0, "Select Group");
                        spinnerLabels.add(0, "Select Group");
                        groupIds.add(0, "0");

                        ArrayAdapter adapter = new ArrayAdapter(LeadsContactsActivity.this, android.R.layout.simple_spinner_item, spinnerLabels);
                        adapter.setDropDownViewResource(R.layout.drpdown_item);
                        groupSpinner.setAdapter(adapter);
                        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                // Position 0 is the placeholder and leaves selectedGroupId empty,
                                // which the add button rejects; any other position copies the
                                // group's id and name from the same index.
                                selectedGroupId = "";
                                if (position > 0) {
                                    selectedGroupId = groupIds.get(position);
                                    selectedGroupName = groupNames.get(position);
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                    }
                    // The progress dialog closes whether or not the server reported success.
                    mProgress.dismiss();

                } catch (JSONException ex) {
                    ex.printStackTrace();
                    mProgress.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.connection_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or server error, the alert reports that there is no connection, and
                // its only button closes this activity.
                mProgress.dismiss();
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LeadsContactsActivity.this);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setTitle(getString(R.string.no_internet_title));
                alertDialogBuilder.setMessage(getString(R.string.no_internet_message));
                alertDialogBuilder
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                                dialog.dismiss();

                            }
                        });

                final AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {

                // Every request in this activity sends the same headers, taken from HeaderUtil.
                return HeaderUtil.getHeaders();
            }

            @Override
            public Map<String, String> getParams() {
                // Form fields for the group call. team_id falls back to an empty string when prefs
                // lack it, and group_id is the current spinner selection, which may be empty.
                Map<String, String> params = AppUtils.mapOf("action", "insert_group");
                AppUtils.putApiKey(LeadsContactsActivity.this, params, "api_key");
                params.put("team_id", prefs.getString("team_id", ""));
                params.put("group_id", selectedGroupId);
                params.put("group_name", selectedGroupName);
                params.put("close", "close");
                return params;
            }
        };

        requestQueue.add(request);
    }

    /**
     * Uploads contactsJson into the chosen group; on a reply with response true it shows a toast
     * and closes the activity, returning the user to the previous screen.
     */
    public void InsertRequest() {

        mProgress.show();
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, ServerConstants.CONTACTS_DATA, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    final JSONObject responseJSONObject = new JSONObject(response);
                    boolean result = responseJSONObject.getBoolean("response");
                    String message = responseJSONObject.getString("message");

                    if (result) {

                        Toast.makeText(getApplicationContext(), "Action Successfully Executed", Toast.LENGTH_SHORT).show();
                        mProgress.dismiss();
                        finish();
                    } else {
                        // a refusal shows the server's message and keeps the screen
                        mProgress.dismiss();
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException ex) {
                    ex.printStackTrace();
                    mProgress.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.connection_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // As with the group calls, a failed upload shows the no-connection alert and its
                // button closes this activity.
                mProgress.dismiss();
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LeadsContactsActivity.this);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setTitle(getString(R.string.no_internet_title));
                alertDialogBuilder.setMessage(getString(R.string.no_internet_message));
                alertDialogBuilder
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                                dialog.dismiss();

                            }
                        });

                final AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {

                return HeaderUtil.getHeaders();
            }

            @Override
            public Map<String, String> getParams() {
                // contacts carries the whole array as one string field, for example
                // [{"number":"15551234567","name":"{\"Name\":\"Ann\"}"}].
                Map<String, String> params = AppUtils.mapOf("action", "insert_contacts");
                AppUtils.putApiKey(LeadsContactsActivity.this, params, "api_key");
                params.put("team_id", prefs.getString("team_id", ""));
                params.put("group_id", selectedGroupId);
                params.put("contacts", contactsJson.toString());
                params.put("close", "close");
                return params;
            }
        };

        requestQueue.add(request);
    }

    /**
     * Fetches the team's groups with action get_groups when the screen opens and rebuilds the
     * spinner exactly as GroupRequest does. Unlike the other calls, its failure alert offers Retry
     * instead of closing.
     */
    public void Request() {

        mProgress.show();
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, ServerConstants.GROUP_DATA, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    final JSONObject responseJSONObject = new JSONObject(response);
                    boolean result = responseJSONObject.getBoolean("response");
                    String message = responseJSONObject.getString("message");

                    if (result) {
                        groupIds.clear();
                        groupNames.clear();
                        spinnerLabels.clear();

                        JSONArray dataArray = responseJSONObject.optJSONArray("data");
                        int no = dataArray.length();

                        for (int i = 0; i < no; i++) {

                            JSONObject dataObject = dataArray.getJSONObject(i);

                            String id = dataObject.optString("id");
                            String name = dataObject.optString("name");
                            String count = dataObject.optString("count");

                            groupIds.add(id);
                            groupNames.add(name);
                            spinnerLabels.add(name);
                        }

                        groupNames.add(0, "Select Group");
                        spinnerLabels.add(0, "Select Group");
                        groupIds.add(0, "0");

                        ArrayAdapter adapter = new ArrayAdapter(LeadsContactsActivity.this, android.R.layout.simple_spinner_item, spinnerLabels);
                        adapter.setDropDownViewResource(R.layout.drpdown_item);
                        groupSpinner.setAdapter(adapter);
                        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                selectedGroupId = "";
                                if (position > 0) {
                                    selectedGroupId = groupIds.get(position);
                                    selectedGroupName = groupNames.get(position);
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                    }
                    mProgress.dismiss();

                } catch (JSONException ex) {
                    ex.printStackTrace();
                    mProgress.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.connection_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mProgress.dismiss();
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LeadsContactsActivity.this);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setTitle(getString(R.string.no_internet_title));
                alertDialogBuilder.setMessage(getString(R.string.no_internet_message));
                alertDialogBuilder
                        .setNegativeButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry posts the same request again, which shows the progress
                                // dialog again and builds a fresh queue.
                                Request();
                                dialog.dismiss();

                            }
                        });

                final AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {

                return HeaderUtil.getHeaders();
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = AppUtils.mapOf("action", "get_groups");
                AppUtils.putApiKey(LeadsContactsActivity.this, params, "api_key");
                params.put("team_id", prefs.getString("team_id", ""));
                params.put("close", "close");
                return params;
            }
        };

        requestQueue.add(request);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_leads);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        prefs = getSharedPreferences("TuitionClassManagementSystem", Context.MODE_PRIVATE);

        setTitle("Results");
        // Takes the list WebScraper left in its static field, so this screen shows whatever that
        // list holds at the moment it opens.
        contactsData = WebScraper.contactsData;
        String user_mobile = prefs.getString("user_mobile", "");
        mProgress = new ProgressDialog(this);
        mProgress.setTitle("Loading");
        mProgress.setMessage(getResources().getString(R.string.please_wait));
//enable back navigation on actionbar
        try {
            // getSupportActionBar can return null when the theme has no action bar; the catch only
            // logs it, and the screen carries on without the up arrow.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException ne) {
            Log.e("SearchActivity Toolbar", "You have got a NULL POINTER EXCEPTION");
        }

        groupSpinner = findViewById(R.id.groupSpinner);
        LinearLayout placeHolderLayout = findViewById(R.id.placeHolderLayout);
        contactsListView = findViewById(R.id.groupListview);

        selectionCheckBox = findViewById(R.id.selectionCheckBox);
        selectedCountView = findViewById(R.id.contactsSelectedTextView);

        // The adapter reports each tick (true) or untick (false), and the counter moves by one.
        // The select-all box is unchecked at 0 and checked when the count reaches totalCount. For
        // example, with 5 of 5 selected, one untick gives 4 and leaves the box unchanged.
        contactsAdapter = new LeadsNumbersListViewAdapter(this, contactsData, new NumberClassListener() {
            @Override
            public void callback(boolean status) {

                if (status) {
                    selectedCount = selectedCount + 1;
                } else {
                    selectedCount = selectedCount - 1;
                }

                selectedCountView.setText(selectedCount + " Contacts Selected");

                if (selectedCount == 0) {
                    selectionCheckBox.setChecked(false);
                }
                if (selectedCount == totalCount) {
                    selectionCheckBox.setChecked(true);
                }
            }
        });
        contactsListView.setAdapter(contactsAdapter);
        contactsListView.setOnItemClickListener(this);

        FloatingTextButton addButton = findViewById(R.id.add_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // selectedGroupId is empty both before any group is picked and after the
                // placeholder is chosen again.
                if (selectedGroupId.equals("")) {

                    AppUtils.showToast(LeadsContactsActivity.this, "Please Select Group", Toast.LENGTH_SHORT);
                } else {

                    // Walks the adapter's numbersDataOriginal list and adds an entry for each
                    // model whose contact status is true.
                    ArrayList<LeadsNumbersListModel> contactsList = contactsAdapter.numbersDataOriginal;
                    // built afresh on each press, so a second press sends each contact once
                    contactsJson = new JSONArray();

                    for (int i = 0; i < contactsList.size(); i++) {

                        LeadsNumbersListModel model = contactsList.get(i);

                        if (model.getContactStatus()) {

                            JSONObject jsonObject = new JSONObject();
                            try {
                                // Numbers are sent without any plus sign, so +15551234567 becomes
                                // 15551234567.
                                jsonObject.put("number", model.getContactNumber().replace("+", ""));
                                // built as JSON so quotes in a name are escaped
                                jsonObject.put("name", new JSONObject().put("Name", String.valueOf(model.getContactName())).toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The object is appended even when a put failed, carrying whatever
                            // fields were set before the exception.
                            contactsJson.put(jsonObject);
                        }
                    }

                    // Nothing is sent unless at least one contact was ticked.
                    if (contactsJson.length() == 0) {

                        AppUtils.showToast(LeadsContactsActivity.this, "Please select at lease one contact", Toast.LENGTH_SHORT);
                    } else {

                        InsertRequest();
                    }
                }
            }
        });

        // Groups load after the adapter and the add button are set up; the spinner stays empty
        // until the reply arrives.
        Request();

        // Checking marks every contactsData entry that is shown (the adapter's numbersData, which
        // the search filter narrows) and sets the counter to that list's size. Unchecking clears
        // every entry in contactsData and sets the counter to 0.
        selectionCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ArrayList<LeadsNumbersListModel> contactsList = contactsAdapter.numbersData;
                boolean checked = ((CheckBox) v).isChecked();

                if (checked) {
                    for (int i = 0; i < contactsData.size(); i++) {

                        if (contactsList.contains(contactsData.get(i))) {

                            contactsData.get(i).setContactStatus(true);
                        }
                    }

                    selectedCount = contactsList.size();
                    selectedCountView.setText(selectedCount + " Contacts Selected");
                } else {
                    for (int i = 0; i < contactsData.size(); i++) {

                        contactsData.get(i).setContactStatus(false);
                    }

                    selectedCount = 0;
                    selectedCountView.setText(selectedCount + " Contacts Selected");
                }
                // The rows are redrawn from the changed models, so their checkboxes match the new
                // statuses.
                contactsAdapter.notifyDataSetInvalidated();
            }
        });

        // The counter starts at the full list size, so the screen opens reporting every contact as
        // selected. For example, 12 scraped contacts show "12 Contacts Selected" with the box
        // ticked, while an empty list shows 0 and leaves the box unticked.
        selectedCount = contactsData.size();
        totalCount = contactsData.size();

        selectedCountView.setText(selectedCount + " Contacts Selected");

        if (totalCount == 0) {

            selectionCheckBox.setChecked(false);
        } else {

            selectionCheckBox.setChecked(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.contact_import_menu, menu);

        // Every change in the search text goes to the adapter's filter, so the list narrows as the
        // user types; returning false leaves a submit to the default handling.
        final MenuItem searchMenuItem = menu.findItem(R.id.search_items);
        final SearchView searchView = (SearchView) searchMenuItem.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                contactsAdapter.getFilter().filter(newText);
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        if (item.getItemId() == android.R.id.home) {

            finish(); // close this activity and return to preview activity (if there is any)
            return true;
        }

        // The add-group item opens the naming dialog, which leads to GroupRequest.
        if (item.getItemId() == R.id.add_group) {

            AddGroupDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }
}
