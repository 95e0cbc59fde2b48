/*
 * Lists the team's templates. onResume posts get_templates, so a template added or edited shows on
 * return. The add button opens AddButtonTemplate; a row opens EditButtonTemplate with the row's
 * id, name and the template's data JSON kept from the same reply.
 */
package com.mivitra.templates;

import com.mivitra.Server_Configuration.ServerConstants;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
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
import com.mivitra.list_View_Adapter.TemplateListModel;
import com.mivitra.list_View_Adapter.TemplateListViewAdapter;
import com.mivitra.util.HeaderUtil;
import com.mivitra.whatspromotion.BaseActivity;
import com.mivitra.whatspromotion.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.mivitra.util.AppUtils;

/**
 * Registered as the list's click listener in onCreate, so a tap on a row opens that template for
 * editing.
 */
public class TemplateList extends BaseActivity implements AdapterView.OnItemClickListener {

    public ListView listView;
    /**
     * Rows of the last reply; every adapter built here wraps this list.
     */
    public ArrayList<TemplateListModel> templateItems = new ArrayList<>();
    public TemplateListViewAdapter templateAdapter;
    /**
     * Shared by every Request; the reply or error listener dismisses it.
     */
    public ProgressDialog mProgress;
    /**
     * Each template's data JSON by id, from the last reply.
     */
    public HashMap<String, String> templateDataById = new HashMap<>();

    /**
     * Takes a View so it can serve as a click handler; the new template shows when onResume
     * reloads the list.
     */
    public void AddTemplate(View view) {
        startActivity(new Intent(this, AddButtonTemplate.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_list);
        setTitle("Templates");

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException npe) {
            Log.e("SearchActivity Toolbar", "You have got a NULL POINTER EXCEPTION");
        }

        mProgress = new ProgressDialog(this);
        mProgress.setTitle("Loading");
        mProgress.setMessage(getResources().getString(R.string.please_wait));

        listView = (ListView) findViewById(R.id.templateListview);
        // The placeholder shows before the first reply and after a reply with no templates.
        listView.setEmptyView(findViewById(R.id.placeHolderTextView));
        templateAdapter = new TemplateListViewAdapter(this, templateItems);
        listView.setAdapter(templateAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also the first load; coming back from adding or editing reloads the list.
        Request();
    }

    public void Request() {
        mProgress.show();
        // A new queue per call; a retry calls Request again and gets another.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, ServerConstants.TEMPLATES_DATA, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                templateItems.clear();
                // Both are cleared together so the map keeps no data of templates that the new
                // reply lacks.
                templateDataById.clear();
                try {
                    JSONObject object = new JSONObject(response);
                    // A reply with response false leaves both empty; a missing response key throws
                    // and is caught, with the same result.
                    if (object.getBoolean("response")) {
                        JSONArray dataArray = object.optJSONArray("data");
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject dataObject = dataArray.getJSONObject(i);
                            String id = dataObject.optString("id");
                            // optString gives the data's JSON text whether it came as a string or
                            // as an object.
                            templateDataById.put(id, dataObject.optString("data"));
                            // Added after the map entry, so every row's id has data in the map; a
                            // repeated id keeps the data of its last occurrence. The count text is
                            // shown as sent, with no suffix.
                            templateItems.add(new TemplateListModel(id, dataObject.optString("name"), dataObject.optString("count")));
                        }
                    }
                } catch (JSONException e) {
                    // After an error in the loop, the rows read before it stay.
                    e.printStackTrace();
                }
                // A new adapter per reply, so a filter typed before the reload does not hide the
                // new rows.
                templateAdapter = new TemplateListViewAdapter(TemplateList.this, templateItems);
                listView.setAdapter(templateAdapter);
                mProgress.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The alert has only Retry and cannot be cancelled, so it closes only by sending
                // again.
                mProgress.dismiss();
                AlertDialog.Builder alert = new AlertDialog.Builder(TemplateList.this);
                alert.setCancelable(false);
                alert.setTitle(getString(R.string.no_internet_title));
                alert.setMessage(getString(R.string.no_internet_message));
                alert.setNegativeButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Request();
                        dialog.dismiss();
                    }
                });
                alert.create().show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return HeaderUtil.getHeaders();
            }

            @Override
            public Map<String, String> getParams() {
                // Every request sends action get_templates, the API key under api_key, team_id
                // from preferences (empty if never stored) and close.
                Map<String, String> params = AppUtils.mapOf("action", "get_templates");
                AppUtils.putApiKey(TemplateList.this, params, "api_key");
                params.put("team_id", preferences.getString("team_id", ""));
                params.put("close", "close");
                return params;
            }
        };
        requestQueue.add(request);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Read from the tapped row, so it matches what is shown while a search is active.
        String templateId = ((TextView) view.findViewById(R.id.groupIdTextView)).getText().toString();
        // EditButtonTemplate gets the id, name and data under TEMPLATE_ID, TEMPLATE_NAME and
        // TEMPLATE_DATA.
        Intent intent = new Intent(this, EditButtonTemplate.class);
        intent.putExtra("TEMPLATE_ID", templateId);
        intent.putExtra("TEMPLATE_NAME", ((TextView) view.findViewById(R.id.groupNameTextView)).getText().toString());
        // Looks up the data by the row's id; the row and the map come from the same reply.
        intent.putExtra("TEMPLATE_DATA", templateDataById.get(templateId));
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search menu supplies the search_items action view used below.
        getMenuInflater().inflate(R.menu.search_menu, menu);

        SearchView searchView = (SearchView) menu.findItem(R.id.search_items).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters the adapter current at the time of typing, which a reload may since have
                // replaced.
                templateAdapter.getFilter().filter(newText);
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up arrow finishes this screen; other items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
