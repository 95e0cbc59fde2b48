/*
 * Shows the campaigns of one account and instance, fetched from the server, and lets the user add
 * a campaign, open one's details, pause or resume it, or delete it. onCreate reads the account and
 * instance ids from the intent and binds an adapter to the empty campaigns list. onResume then
 * calls Request, which posts a get_campaigns action. Request, DeleteRequest and StatusRequest all
 * post to the same endpoint with different actions, and each parses the returned data array into
 * campaigns and campaignData in the same way. Tapping a row stores its id and status label in
 * campaignId and campaignStatus, which MoreOptionDialog and the delete and status requests read
 * afterwards, so a row must be tapped before those run.
 */
package com.mivitra.manageinstances.campaigns;

import com.mivitra.Server_Configuration.ServerConstants;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.mivitra.list_View_Adapter.CampaignListModel;
import com.mivitra.list_View_Adapter.CampaignListViewAdapter;
import com.mivitra.util.HeaderUtil;
import com.mivitra.whatspromotion.BaseActivity;
import com.mivitra.whatspromotion.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dimorinny.floatingtextbutton.FloatingTextButton;

import com.mivitra.util.AppUtils;

/**
 * The activity is its own row click listener; onCreate registers it on the list view, and
 * onItemClick opens the options dialog for the tapped row.
 */
public class CampaignsList extends BaseActivity implements AdapterView.OnItemClickListener
{
    public static final String TAG = "CampaignsList";
    public ListView listView;
    /**
     * The adapter holds this same list. Each successful reply clears and refills it in place, and
     * then a new adapter is built around it.
     */
    public ArrayList<CampaignListModel> campaigns = new ArrayList<>();
    /**
     * Opened in onCreate and read for team_id each time a request builds its parameters, so it
     * must be set before any request runs.
     */
    public SharedPreferences preferences;
    public CampaignListViewAdapter adapter;
    /**
     * One progress dialog is shared by all three requests. Each request shows it when it starts,
     * and every callback path dismisses it.
     */
    public ProgressDialog mProgress;
    /**
     * Set only by onItemClick from the tapped row's id view, and empty until a row is tapped. The
     * details screen, the delete request and the status request all read it.
     */
    public String campaignId = "";
    /**
     * Holds the label shown on the row ("Running", "Completed" or "Paused"), not the server's
     * numeric code, so the dialog compares it against these words.
     */
    public String campaignStatus = "";
    /**
     * Server code sent by StatusRequest. A paused campaign sends "1" and a running one sends "0";
     * any other label keeps the last value, but the status button is hidden for completed
     * campaigns.
     */
    public String newStatus = "0";
    /**
     * Visible only when the latest successful reply produced no rows.
     */
    public LinearLayout placeholderLayout;
    /**
     * Both come from the intent extras, stay empty strings when no extras arrive, and are
     * forwarded to AddCampaign and sent with every request.
     */
    public String accountId = "", instanceId = "";
    // campaign id -> raw JSON of that campaign
    public HashMap<String, String> campaignData = new HashMap<String, String>();

    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);
        setContentView(R.layout.activity_campaign_list);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        // Without extras, the ids keep their empty defaults and are still sent with each request.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            accountId = extras.getString("ACCOUNT_ID");
            instanceId = extras.getString("INSTANCE_ID");
        }
        setTitle("Campaigns List");
        // The team_id read from here goes into every request, with "" used when it is missing.
        preferences = getSharedPreferences("TuitionClassManagementSystem", Context.MODE_PRIVATE);
        mProgress = new ProgressDialog(this);
        mProgress.setTitle("Loading");
        mProgress.setMessage(getResources().getString(R.string.please_wait));
        // getSupportActionBar can return null. The catch only logs, so the screen still works
        // without the up arrow.
        try
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        catch (NullPointerException e)
        {
            Log.e("SearchActivity Toolbar", "You have got a NULL POINTER EXCEPTION");
        }
        placeholderLayout = (LinearLayout) findViewById(R.id.placeHolderLayout);
        listView = (ListView) findViewById(R.id.campaignListview);
        // At this point the list is empty; rows appear once the request started from onResume
        // replies.
        adapter = new CampaignListViewAdapter(this, campaigns);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        FloatingTextButton addButton = (FloatingTextButton) findViewById(R.id.add_button);
        // AddCampaign is started with a plain startActivity, so returning from it refreshes the
        // list through onResume rather than onActivityResult.
        addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(CampaignsList.this, AddCampaign.class);
                intent.putExtra("ACCOUNT_ID", accountId);
                intent.putExtra("INSTANCE_ID", instanceId);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.search_items);
        // The listener reads the adapter field on each keystroke, so it filters whichever adapter
        // the latest reply installed.
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {

            @Override
            public boolean onQueryTextSubmit(String s)
            {
                // Returning false leaves submit handling to the search view itself, because
                // filtering already happens as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s)
            {
                adapter.getFilter().filter(s);
                return false;
            }

        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only for request code 10 with RESULT_OK. onResume also reloads whenever the
        // screen returns to the front.
        if (requestCode == 10 && resultCode == RESULT_OK)
        {
            Request();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {
            // The toolbar's up arrow closes this screen and returns to the previous one.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume()
    {
        // This runs after onCreate and again each time the user comes back, for example from
        // AddCampaign or SentDetails, so the list is refetched every time it is shown.
        super.onResume();
        Request();
    }

    /**
     * Shows the progress dialog and posts a get_campaigns action. On a successful reply it
     * replaces the whole list; on a network error it offers a retry. Each call builds a new Volley
     * request queue.
     */
    public void Request()
    {
        mProgress.show();
        Volley.newRequestQueue(this).add(new StringRequest(Request.Method.POST, ServerConstants.CAMPAIGNS_DATA, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(response);
                    // getBoolean throws JSONException when "response" is missing or is not a
                    // boolean, and the catch below turns that into a connection-error toast.
                    boolean dataresult = jsonObject.getBoolean("response");
                    // The value is discarded, but getString still throws when "message" is absent,
                    // so such a reply also ends in the catch.
                    jsonObject.getString("message");
                    if (dataresult)
                    {
                        // Both collections are emptied before a good reply is parsed, so each
                        // reply replaces the whole list instead of adding to it; a refused or
                        // broken reply keeps the rows shown.
                        campaigns.clear();
                        campaignData.clear();

                        int n;
                        JSONObject object;
                        JSONArray array = jsonObject.optJSONArray("data");
                        // Each element of data becomes one row and one campaignData entry, in
                        // server order.
                        for (n = 0; n < array.length(); ++n)
                        {
                            object = array.getJSONObject(n);
                            String id = "";
                            // optString returns "" for a missing field. Two campaigns with the
                            // same id both get rows, but only the later one's JSON stays in
                            // campaignData.
                            id = object.optString("id");
                            String name = object.optString("name");
                            String group = object.optString("group_name");
                            String status = "";
                            String postTime = object.optString("time_post");
                            String pending = object.optString("pending");
                            String sent = object.optString("sent");
                            String failed = object.optString("failed");
                            // server time is UTC, shown in the device's time zone
                            SimpleDateFormat destinationFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                            destinationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            Date d = null;
                            try
                            {
                                d = destinationFormat.parse(postTime);
                            }
                            catch (ParseException e)
                            {
                                e.printStackTrace();
                            }
                            // The zone must change only after parsing. Set earlier, the server
                            // string would be read as local time and shown without any shift.
                            destinationFormat.setTimeZone(TimeZone.getDefault());
                            // a time that does not parse is shown as the server sent it
                            postTime = d == null ? postTime : destinationFormat.format(d);
                            status = "Next Action : " + postTime;
                            // Any pending value containing a minus sign, such as "-3", is shown as
                            // "0".
                            if (pending.contains("-"))
                                pending = "0";
                            String strStatus = object.optString("status");
                            // Status codes map as follows: "1" is Running and "2" is Completed,
                            // with the row reading "Completed On". Anything else, including a
                            // missing status (""), is Paused, and the row keeps "Next Action".
                            if (strStatus.equals("1"))
                            {
                                strStatus = "Running";
                            }
                            else if (strStatus.equals("2"))
                            {
                                status = "Completed On : " + postTime;
                                strStatus = "Completed";
                            }
                            else
                            {
                                strStatus = "Paused";
                            }
                            // The full raw object is kept so that the details screen can receive
                            // every field, not only the few shown in the row.
                            campaignData.put(id, object.toString());
                            campaigns.add(new CampaignListModel(id, name, group, status, strStatus, sent, pending, failed));
                        }
                        // A new adapter is built around the refilled list, and the view is redrawn
                        // so that no stale rows remain.
                        adapter = new CampaignListViewAdapter(CampaignsList.this, campaigns);
                        listView.setAdapter(adapter);
                        listView.invalidateViews();
                        listView.refreshDrawableState();
                        mProgress.dismiss();

                        // The placeholder is hidden when at least one row was parsed and shown for
                        // an empty data array.
                        if (adapter.getCount() > 0)
                        {
                            placeholderLayout.setVisibility(View.GONE);
                        }
                        else
                        {
                            placeholderLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    // On a refused reply (response false) the block above is skipped and the list
                    // stays as it was; this dismiss is what closes the progress dialog in that
                    // case.
                    mProgress.dismiss();
                }
                catch (JSONException e)
                {
                    // A reply that is not valid JSON, or lacks the expected fields, leaves the
                    // list unchanged and shows a connection-error toast.
                    e.printStackTrace();
                    mProgress.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.connection_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                // On network failure the dialog cannot be cancelled and offers only Retry. Retry
                // calls Request again, which shows the progress dialog again.
                mProgress.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(CampaignsList.this);
                builder.setCancelable(false);
                builder.setTitle(getString(R.string.no_internet_title));
                builder.setMessage(getString(R.string.no_internet_message));
                builder.setNegativeButton("Retry", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        Request();
                        dialogInterface.dismiss();
                    }
                });
                builder.create().show();
            }
        })
        {
            @Override
            public Map<String, String> getHeaders()
            {
                // Every request sends the same headers from HeaderUtil.
                return HeaderUtil.getHeaders();
            }

            @Override
            public Map<String, String> getParams()
            {
                // These entries become the POST form body. The API key is added by AppUtils, and
                // team_id, instance_id and account_id identify which campaigns to return.
                Map<String, String> params = AppUtils.mapOf("action", "get_campaigns");
                AppUtils.putApiKey(CampaignsList.this, params, "api_key");
                params.put("team_id", preferences.getString("team_id", ""));
                params.put("instance_id", instanceId);
                params.put("account_id", accountId);
                params.put("close", "close");
                return params;
            }
        });
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
    {
        // The id and status come from the tapped row's own views, not from campaigns by position.
        TextView tv_id = (TextView) view.findViewById(R.id.idTextView);
        TextView tv_status = (TextView) view.findViewById(R.id.statusTextView);
        TextView tv_name = (TextView) view.findViewById(R.id.nameTextView);
        campaignId = tv_id.getText().toString();
        tv_name.getText().toString();
        // The dialog branches on this exact text, so the labels set while parsing must stay
        // "Running", "Completed" and "Paused".
        campaignStatus = tv_status.getText().toString();
        MoreOptionDialog();
    }

    /**
     * Builds the options dialog for the row selected last, using campaignId and campaignStatus as
     * onItemClick left them.
     */
    public void MoreOptionDialog()
    {
        final Dialog dialog = new Dialog(CampaignsList.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog cannot be cancelled by a back press or an outside tap; only the close icon or
        // one of the actions closes it.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_campaign_options);
        ImageView closeImageView = (ImageView) dialog.findViewById(R.id.closeImageView);
        closeImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });
        Button viewDetailsButton = (Button) dialog.findViewById(R.id.viewdetailsButton);
        viewDetailsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
                Intent i = new Intent(CampaignsList.this, SentDetails.class);
                i.putExtra("CAMPAIGN_ID", campaignId);
                // Looks up the stored raw JSON by id. It returns null if that id is not among the
                // campaigns from the latest reply.
                i.putExtra("CAMPAIGN_DATA", campaignData.get(campaignId));
                startActivity(i);
            }
        });
        Button statusButton = (Button) dialog.findViewById(R.id.statusButton);
        statusButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
                // The button flips the state: Paused sends "1" to resume and Running sends "0" to
                // pause. StatusRequest then reads newStatus while it builds its parameters.
                if (campaignStatus.equals("Paused"))
                {
                    newStatus = "1";
                }
                else if (campaignStatus.equals("Running"))
                {
                    newStatus = "0";
                }
                StatusRequest();
            }
        });
        // The button label follows the current state. Completed campaigns hide the button, so no
        // status change can be sent for them.
        if (campaignStatus.equals("Paused"))
        {
            statusButton.setText("RESUME");
        }
        else if (campaignStatus.equals("Running"))
        {
            statusButton.setText("PAUSE");
        }
        else if (campaignStatus.equals("Completed"))
        {
            statusButton.setVisibility(View.GONE);
        }
        Button deleteButton = (Button) dialog.findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A short tap only shows a hint and leaves the dialog open; deletion needs a long
                // press.
                AppUtils.showToast(CampaignsList.this, "Long Press to Delete", Toast.LENGTH_SHORT);
            }
        });
        deleteButton.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                // Returning true consumes the long press, so the hint toast from the click
                // listener is not shown as well.
                dialog.dismiss();
                DeleteRequest();
                return true;
            }
        });
        Window window = dialog.getWindow();
        // The dialog fills the screen width, and the transparent window background lets the
        // layout's own background show.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
    }

    /**
     * Posts a delete_campaign action for campaignId. The server's reply carries the refreshed
     * campaign list, which replaces the rows just as in Request.
     */
    public void DeleteRequest()
    {
        mProgress.show();
        Volley.newRequestQueue(this).add(new StringRequest(Request.Method.POST, ServerConstants.CAMPAIGNS_DATA, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean dataresult = jsonObject.getBoolean("response");
                    String message = jsonObject.getString("message");
                    if (dataresult)
                    {
                        campaigns.clear();
                        campaignData.clear();

                        int n;
                        JSONObject object;
                        // This parsing is identical to the loop in Request, so any change to how
                        // rows are built must be made in all three copies.
                        JSONArray array = jsonObject.optJSONArray("data");
                        for (n = 0; n < array.length(); ++n)
                        {
                            object = array.getJSONObject(n);
                            String id = "";
                            id = object.optString("id");
                            String name = object.optString("name");
                            String group = object.optString("group_name");
                            String status = "";
                            String postTime = object.optString("time_post");
                            String pending = object.optString("pending");
                            String sent = object.optString("sent");
                            String failed = object.optString("failed");
                            SimpleDateFormat destinationFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                            destinationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            Date d = null;
                            try
                            {
                                d = destinationFormat.parse(postTime);
                            }
                            catch (ParseException e)
                            {
                                e.printStackTrace();
                            }
                            destinationFormat.setTimeZone(TimeZone.getDefault());
                            // a time that does not parse is shown as the server sent it
                            postTime = d == null ? postTime : destinationFormat.format(d);
                            status = "Next Action : " + postTime;
                            if (pending.contains("-"))
                                pending = "0";
                            String strStatus = object.optString("status");
                            if (strStatus.equals("1"))
                            {
                                strStatus = "Running";
                            }
                            else if (strStatus.equals("2"))
                            {
                                status = "Completed On : " + postTime;
                                strStatus = "Completed";
                            }
                            else
                            {
                                strStatus = "Paused";
                            }
                            campaignData.put(id, object.toString());
                            campaigns.add(new CampaignListModel(id, name, group, status, strStatus, sent, pending, failed));
                        }
                        adapter = new CampaignListViewAdapter(CampaignsList.this, campaigns);
                        listView.setAdapter(adapter);
                        listView.invalidateViews();
                        listView.refreshDrawableState();
                        mProgress.dismiss();

                        if (adapter.getCount() > 0)
                        {
                            placeholderLayout.setVisibility(View.GONE);
                        }
                        else
                        {
                            placeholderLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    // A refusal shows the server's message instead.
                    Toast.makeText(getApplicationContext(), dataresult ? "Action Successfully Executed" : message, Toast.LENGTH_SHORT).show();
                    // Also covers a refused reply, which skips the rebuild above and leaves the
                    // old rows in place.
                    mProgress.dismiss();
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    mProgress.dismiss();
                    // Malformed replies leave the list as it was and show the connection-error
                    // toast.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.connection_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                // Unlike Request, a network failure here offers only OK, which closes this whole
                // screen.
                mProgress.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(CampaignsList.this);
                builder.setCancelable(false);
                builder.setTitle(getString(R.string.no_internet_title));
                builder.setMessage(getString(R.string.no_internet_message));
                builder.setNegativeButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        finish();
                        dialogInterface.dismiss();
                    }
                });
                builder.create().show();
            }
        })
        {
            @Override
            public Map<String, String> getHeaders()
            {
                return HeaderUtil.getHeaders();
            }

            @Override
            public Map<String, String> getParams()
            {
                Map<String, String> params = AppUtils.mapOf("action", "delete_campaign");
                AppUtils.putApiKey(CampaignsList.this, params, "api_key");
                params.put("team_id", preferences.getString("team_id", ""));
                // The campaign to delete is whichever row was tapped last.
                params.put("campaign_id", campaignId);
                params.put("instance_id", instanceId);
                params.put("account_id", accountId);
                params.put("close", "close");
                return params;
            }
        });
    }

    /**
     * Posts a status_campaign action with newStatus for campaignId and rebuilds the list from the
     * campaigns in the reply.
     */
    public void StatusRequest()
    {
        mProgress.show();
        Volley.newRequestQueue(this).add(new StringRequest(Request.Method.POST, ServerConstants.CAMPAIGNS_DATA, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean dataresult = jsonObject.getBoolean("response");
                    String message = jsonObject.getString("message");
                    if (dataresult)
                    {
                        campaigns.clear();
                        campaignData.clear();

                        int n;
                        JSONObject object;
                        // Same row building as Request and DeleteRequest. The reply's status codes
                        // become the labels that the next dialog reads.
                        JSONArray array = jsonObject.optJSONArray("data");
                        for (n = 0; n < array.length(); ++n)
                        {
                            object = array.getJSONObject(n);
                            String id = "";
                            id = object.optString("id");
                            String name = object.optString("name");
                            String group = object.optString("group_name");
                            String status = "";
                            String postTime = object.optString("time_post");
                            String pending = object.optString("pending");
                            String sent = object.optString("sent");
                            String failed = object.optString("failed");
                            SimpleDateFormat destinationFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                            destinationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            Date d = null;
                            try
                            {
                                d = destinationFormat.parse(postTime);
                            }
                            catch (ParseException e)
                            {
                                e.printStackTrace();
                            }
                            destinationFormat.setTimeZone(TimeZone.getDefault());
                            // a time that does not parse is shown as the server sent it
                            postTime = d == null ? postTime : destinationFormat.format(d);
                            status = "Next Action : " + postTime;
                            if (pending.contains("-"))
                                pending = "0";
                            String strStatus = object.optString("status");
                            if (strStatus.equals("1"))
                            {
                                strStatus = "Running";
                            }
                            else if (strStatus.equals("2"))
                            {
                                status = "Completed On : " + postTime;
                                strStatus = "Completed";
                            }
                            else
                            {
                                strStatus = "Paused";
                            }
                            campaignData.put(id, object.toString());
                            campaigns.add(new CampaignListModel(id, name, group, status, strStatus, sent, pending, failed));
                        }
                        adapter = new CampaignListViewAdapter(CampaignsList.this, campaigns);
                        listView.setAdapter(adapter);
                        listView.invalidateViews();
                        listView.refreshDrawableState();
                        mProgress.dismiss();

                        if (adapter.getCount() > 0)
                        {
                            placeholderLayout.setVisibility(View.GONE);
                        }
                        else
                        {
                            placeholderLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    // A successful change shows a fixed confirmation, while a refusal shows the
                    // server's message and keeps the old rows.
                    Toast.makeText(getApplicationContext(), dataresult ? "Action Successfully Executed" : message, Toast.LENGTH_SHORT).show();
                    mProgress.dismiss();
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    mProgress.dismiss();
                    // Malformed replies leave the rows unchanged and show the connection-error
                    // toast.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.connection_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                // A network failure closes the screen once OK is pressed. The campaign's state on
                // the server is then whatever the next list load shows.
                mProgress.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(CampaignsList.this);
                builder.setCancelable(false);
                builder.setTitle(getString(R.string.no_internet_title));
                builder.setMessage(getString(R.string.no_internet_message));
                builder.setNegativeButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        finish();
                        dialogInterface.dismiss();
                    }
                });
                builder.create().show();
            }
        })
        {
            @Override
            public Map<String, String> getHeaders()
            {
                return HeaderUtil.getHeaders();
            }

            @Override
            public Map<String, String> getParams()
            {
                Map<String, String> params = AppUtils.mapOf("action", "status_campaign");
                AppUtils.putApiKey(CampaignsList.this, params, "api_key");
                params.put("team_id", preferences.getString("team_id", ""));
                params.put("campaign_id", campaignId);
                params.put("instance_id", instanceId);
                params.put("account_id", accountId);
                // newStatus was set by the status button just before this request was queued.
                params.put("status", newStatus);
                params.put("close", "close");
                return params;
            }
        });
    }
}
