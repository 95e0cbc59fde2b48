/*
 * Lists the team's contact groups and lets the user add one. onResume posts get_groups, so the
 * counts are fresh after an import; the add-group dialog posts insert_group, whose reply is the
 * new list. A row offers the group's contacts and the two import screens.
 */
package com.mivitra.groups;

import com.mivitra.Server_Configuration.ServerConstants;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.textfield.TextInputEditText;
import com.mivitra.imprtcontacts.ImportManuallyActivity;
import com.mivitra.imprtcontacts.ImportTextFileActivity;
import com.mivitra.list_View_Adapter.GroupListModel;
import com.mivitra.list_View_Adapter.GroupListViewAdapter;
import com.mivitra.util.HeaderUtil;
import com.mivitra.whatspromotion.BaseActivity;
import com.mivitra.whatspromotion.R;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.mivitra.util.AppUtils;

/**
 * Registered as the list's click listener in onCreate; a tap opens a chooser of the group's
 * screens.
 */
public class GroupList extends BaseActivity implements AdapterView.OnItemClickListener {

    public ListView listView;
    /**
     * Backing list for every adapter made here; showGroups clears and refills it in place.
     */
    public ArrayList<GroupListModel> groupItems = new ArrayList<>();
    public GroupListViewAdapter groupAdapter;
    /**
     * One dialog for every request; Request shows it, and showGroups or the error listener
     * dismisses it.
     */
    public ProgressDialog mProgress;
    /**
     * Set by the add-group dialog just before GroupRequest sends it.
     */
    public String newGroupName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_list);
        setTitle("Groups");

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException npe) {
            Log.e("SearchActivity Toolbar", "You have got a NULL POINTER EXCEPTION");
        }

        // Built once here so that onResume's first Request can show it.
        mProgress = new ProgressDialog(this);
        mProgress.setTitle("Loading");
        mProgress.setMessage(getResources().getString(R.string.please_wait));

        listView = (ListView) findViewById(R.id.groupListview);
        // The placeholder shows while the list is empty: on first open before the reply, or after
        // a reply with no groups.
        listView.setEmptyView(findViewById(R.id.placeHolderTextView));
        // Starts with the empty list; onResume's request fills it.
        groupAdapter = new GroupListViewAdapter(this, groupItems);
        listView.setAdapter(groupAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also the first load; coming back from an import refreshes the counts.
        Request("get_groups");
    }

    /**
     * Replaces the list with the groups of a get_groups or insert_group reply.
     */
    public void showGroups(String response) {
        // Cleared before parsing. A reply whose response is false, missing or not JSON leaves the
        // list empty; an error inside the loop keeps only the rows read before it.
        groupItems.clear();
        try {
            JSONObject object = new JSONObject(response);
            if (object.getBoolean("response")) {
                JSONArray dataArray = object.optJSONArray("data");
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject dataObject = dataArray.getJSONObject(i);
                    // The third field is display text: a count of 12 becomes "12 Contacts".
                    groupItems.add(new GroupListModel(dataObject.optString("id"), dataObject.optString("name"),
                            dataObject.optString("count") + " Contacts"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A new adapter, so a search made earlier does not hide the new list.
        groupAdapter = new GroupListViewAdapter(this, groupItems);
        listView.setAdapter(groupAdapter);
        // Reached after a caught parse error too, so a bad reply still closes the dialog.
        mProgress.dismiss();
    }

    /**
     * Posts get_groups, or insert_group with newGroupName (group_id empty: the group is new); both
     * replies are the team's list.
     */
    public void Request(final String action) {
        mProgress.show();
        // A new queue per call. The request keeps action through the final parameter, so a retry
        // sends the same action.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, ServerConstants.GROUP_DATA, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                showGroups(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Closed before the alert appears; a retry shows it again through Request.
                mProgress.dismiss();
                AlertDialog.Builder alert = new AlertDialog.Builder(GroupList.this);
                alert.setCancelable(false);
                alert.setTitle(getString(R.string.no_internet_title));
                alert.setMessage(getString(R.string.no_internet_message));
                // Retry is the alert's only button and the alert cannot be cancelled, so the user
                // leaves it only by sending again.
                alert.setNegativeButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Repeats the failed action. For insert_group, getParams reads
                        // newGroupName again, and it still holds the last saved name unless a
                        // later save changed it.
                        Request(action);
                        dialog.dismiss();
                    }
                });
                alert.create().show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Both actions in this class send the headers HeaderUtil builds.
                return HeaderUtil.getHeaders();
            }

            @Override
            public Map<String, String> getParams() {
                // Every call sends action, the API key under api_key, team_id from preferences
                // (empty if never stored) and close; insert_group also adds the group fields.
                Map<String, String> params = AppUtils.mapOf("action", action);
                AppUtils.putApiKey(GroupList.this, params, "api_key");
                params.put("team_id", preferences.getString("team_id", ""));
                if (action.equals("insert_group")) {
                    params.put("group_id", "");
                    params.put("group_name", newGroupName);
                }
                params.put("close", "close");
                return params;
            }
        };
        requestQueue.add(request);
    }

    /**
     * Asks for the new group's name; the close icon leaves without saving.
     */
    public void AddGroupDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so back and outside taps do not close it; only the close icon or a valid
        // save does.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_add_group);

        final TextInputEditText nameEditText = dialog.findViewById(R.id.groupname_edit_text);
        nameEditText.requestFocus();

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
                // An empty name keeps the dialog open with an error and sends nothing.
                if (AppUtils.textEquals(nameEditText, "")) {
                    nameEditText.setError("Enter Group Name");
                } else {
                    // Stored before Request, because getParams reads the field when Volley builds
                    // the body, not when the request object is made.
                    newGroupName = nameEditText.getText().toString();
                    dialog.dismiss();
                    Request("insert_group");
                }
            }
        });

        Window window = dialog.getWindow();
        // Sized after setContentView to the full width; the transparent background lets the
        // layout's own shape show.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Read from the tapped row, so it matches what is shown while a search is active.
        final String groupId = ((TextView) view.findViewById(R.id.groupIdTextView)).getText().toString();
        String groupName = ((TextView) view.findViewById(R.id.groupNameTextView)).getText().toString();

        // Ordered like the item labels below, so which indexes both: 0 Contacts, 1 Import
        // Manually, 2 Import Text File.
        final Class<?>[] screens = {ContactsActivity.class, ImportManuallyActivity.class, ImportTextFileActivity.class};
        new AlertDialog.Builder(this)
                .setTitle(groupName)
                .setItems(new String[]{"Contacts", "Import Manually", "Import Text File"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(GroupList.this, screens[which]);
                        // Each of the three screens receives the group under GROUP_ID.
                        intent.putExtra("GROUP_ID", groupId);
                        startActivity(intent);
                    }
                })
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contact_import_menu, menu);

        SearchView searchView = (SearchView) menu.findItem(R.id.search_items).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters the adapter current at the time of typing, which showGroups may since
                // have replaced.
                groupAdapter.getFilter().filter(newText);
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // The add_group item opens the name dialog; items not handled here go to the superclass.
        if (item.getItemId() == R.id.add_group) {
            AddGroupDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
