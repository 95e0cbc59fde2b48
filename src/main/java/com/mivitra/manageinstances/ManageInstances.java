/*
 * Shows the user's connected accounts as rows built from a server list, and lets the user add,
 * re-login, delete or open each one. onResume calls Request, which posts to the server, clears
 * instancesLayout and rebuilds one row per returned record through addInstance, keeping
 * instanceCount in step. addInstance wires each row's buttons: re-login and delete ask for
 * confirmation and then call ReloginInstance or DeleteInstance, while the details area opens
 * InstanceDetails only for connected rows. All server calls share pDialog, which is shown when a
 * request starts and dismissed in both its success and error listeners, and they read team and
 * token values from preferences4.
 */
package com.mivitra.manageinstances;

import com.mivitra.Server_Configuration.ServerConstants;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.mivitra.util.HeaderUtil;
import com.mivitra.whatspromotion.BaseActivity;
import com.mivitra.whatspromotion.R;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dimorinny.floatingtextbutton.FloatingTextButton;

import com.mivitra.util.AppUtils;

/**
 * Owns the views and the shared state that the request methods and the row builder all depend on;
 * every field here is filled in onCreate before onResume first triggers Request.
 */
public class ManageInstances extends BaseActivity {
    /**
     * Shown when the last list load produced no rows and hidden when at least one row was added.
     */
    public LinearLayout placeholderLayout;
    /**
     * One progress dialog shared by every request, so only the dismiss call in each listener hides
     * it again.
     */
    public ProgressDialog pDialog;
    /**
     * Private preferences holding team_id, access_token and number_accounts, which the request
     * parameters and the add-button limit read.
     */
    public SharedPreferences preferences4;
    public FloatingTextButton addConnectionButton;
    public ScrollView instanceScrollView;
    public LinearLayout instancesLayout;
    /**
     * Number of rows built by the last Request call; the add button compares it with the
     * number_accounts limit, and only Request resets and recounts it.
     */
    public int instanceCount = 0;
    /**
     * Loads the full list of accounts for the team and rebuilds the rows, with the server's
     * boolean "response" field deciding whether rows are built.
     */
    public  void Request()
    {

        // Shown before the queue is created so the user sees progress at once; both listeners
        // below dismiss it.
        pDialog.show();

        RequestQueue MyRequestQueue = Volley.newRequestQueue(this);
        StringRequest MyStringRequest = new StringRequest(com.android.volley.Request.Method.POST, ServerConstants.USERS_DATA, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Dismissed before parsing so a JSONException caught below cannot leave the dialog
                // on screen.
                pDialog.dismiss();
                try {
                    final JSONObject json = new JSONObject(response);
                    final boolean success = json.getBoolean("response");
                    final String message = json.getString("message");
                    // Reset before the success check so the count always reflects this response
                    // and never adds to an earlier load.
                    instanceCount = 0;
                    if(success)
                    {
                        // Old rows are removed first, otherwise every onResume would append a
                        // second copy of the list; for example three records loaded twice would
                        // show six rows.
                        instancesLayout.removeAllViews();
                        JSONArray data =  json.optJSONArray("data");
                        for (int i = 0, count = data.length(); i < count; i++) {
                            JSONObject jsonObject = data.getJSONObject(i);
                            final String id = jsonObject.optString("id");
                            final String pid = jsonObject.optString("pid");

                            final String name = jsonObject.optString("name");
                            final String username = jsonObject.optString("username");
                            final String token = jsonObject.optString("token");
                            final String avatar = jsonObject.optString("avatar");
                            final String status = jsonObject.optString("status");
                            final String changed = jsonObject.optString("changed");
                            final String created = jsonObject.optString("created");
                            // Counted once per record, so three records give instanceCount 3,
                            // which hides the placeholder and limits the add button.
                            instanceCount++;
                            addInstance(id, pid, name, token, avatar, status, changed, created);
                        }
                    }
                    // Zero built rows, including a response whose "response" flag is false, leaves
                    // the placeholder visible.
                    if(instanceCount > 0)
                        placeholderLayout.setVisibility(View.GONE);
                    else
                        placeholderLayout.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed list load is treated as no connection; the dialog cannot be cancelled,
                // and its OK button also closes the screen because there is nothing to show.
                pDialog.dismiss();
                AlertDialog.Builder adb = new AlertDialog.Builder(ManageInstances.this);
                adb.setCancelable(false);
                adb.setTitle(getString(R.string.no_internet_title));
                adb.setMessage(getString(R.string.no_internet_message));
                adb.setNegativeButton("OK", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {finish();dialog.dismiss();}});
                adb.create().show();
            }
        }){
            // Only this request sends the headers from HeaderUtil; the other requests in this
            // class use Volley's default headers.
            @Override
            public Map<String,String> getHeaders() throws com.android.volley.AuthFailureError {
                return HeaderUtil.getHeaders();
            }
            @Override
            public Map<String,String> getParams()throws com.android.volley.AuthFailureError {

                Map<String,String> params = AppUtils.mapOf(
                        "action", "get_instances");
                // AppUtils adds the stored API key under the "api_key" parameter name.
                AppUtils.putApiKey(ManageInstances.this, params, "api_key");
                // An empty string is sent when no team_id has been stored.
                params.put("team_id", preferences4.getString("team_id", ""));
                params.put("close", "close");
                return params;
            }
        };

        MyRequestQueue.add(MyStringRequest);
    }

    /**
     * Asks the server for a new instance id and code, and on success opens CreateNewInstance with
     * both values as extras so the next screen can complete the connection.
     */
    public void RequestInstance()
    {

        pDialog.show();

        RequestQueue MyRequestQueue = Volley.newRequestQueue(this);
        StringRequest MyStringRequest = new StringRequest(com.android.volley.Request.Method.POST, ServerConstants.SESSION, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                pDialog.dismiss();
                try {
                    final JSONObject json = new JSONObject(response);
                    final boolean success = json.getBoolean("response");
                    // The "message" field must be present even though it is not used, because
                    // getString throws JSONException if it is absent and nothing is opened then.
                    final String message = json.getString("message");
                    if(success) {
                        Intent intent = new Intent(ManageInstances.this, CreateNewInstance.class);
                        intent.putExtra("INSTANCE_ID", json.getString("instance_id"));
                        intent.putExtra("CODE", json.getString("code"));
                        startActivity(intent);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                AlertDialog.Builder adb = new AlertDialog.Builder(ManageInstances.this);
                adb.setCancelable(false);
                adb.setTitle(getString(R.string.no_internet_title));
                adb.setMessage(getString(R.string.no_internet_message));
                // Unlike the list load, OK here only closes the dialog and leaves the screen open.
                adb.setNegativeButton("OK", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {dialog.dismiss();}});
                adb.create().show();
            }
        }){
            @Override
            public Map<String,String> getParams(){

                Map<String,String> params = AppUtils.mapOf(
                        "action", "get_instance_id");
                AppUtils.putApiKey(ManageInstances.this, params, "api_key");
                params.put("team_id", preferences4.getString("team_id", ""));
                // The stored access_token goes with the team_id so the server can tie the new
                // instance to this user.
                params.put("access_token", preferences4.getString("access_token", ""));
                return params;
            }
        };
        // Timeout 1000 ms, one retry, backoff multiplier 1: Volley grows the timeout by timeout
        // times multiplier, so the retry waits 1000 + 1000 = 2000 ms before the error listener
        // runs.
        MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(
                1000,
                1,
                1f));
        MyRequestQueue.add(MyStringRequest);
    }
    /**
     * Asks the server to delete one instance and removes its row from instancesLayout once any
     * response arrives.
     */
    public void DeleteInstance(final LinearLayout inLayout, final String id)
    {

        pDialog.show();

        RequestQueue MyRequestQueue = Volley.newRequestQueue(this);
        StringRequest MyStringRequest = new StringRequest(com.android.volley.Request.Method.POST, ServerConstants.SESSION, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                pDialog.dismiss();
                // A delete the server confirms removes the row and frees its place under the add
                // button's limit; a refusal shows the server's message and keeps the row.
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("response")) {
                        instancesLayout.removeView(inLayout);
                        instanceCount--;
                    } else {
                        AppUtils.showToast(ManageInstances.this, json.getString("message"), Toast.LENGTH_LONG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppUtils.showToast(ManageInstances.this, getResources().getString(R.string.connection_error_message), Toast.LENGTH_LONG);
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                AlertDialog.Builder adb = new AlertDialog.Builder(ManageInstances.this);
                adb.setCancelable(false);
                adb.setTitle(getString(R.string.no_internet_title));
                adb.setMessage(getString(R.string.no_internet_message));
                adb.setNegativeButton("OK", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {dialog.dismiss();}});
                adb.create().show();
            }
        }){
            @Override
            public Map<String,String> getParams(){


                Map<String,String> params = AppUtils.mapOf(
                        "action", "delete_instance");
                AppUtils.putApiKey(ManageInstances.this, params, "api_key");
                params.put("team_id", preferences4.getString("team_id", ""));
                // id is the row's token text as passed by the delete button's confirm handler, not
                // the record's id field.
                params.put("instance_id", id);
                params.put("access_token", preferences4.getString("access_token", ""));
                return params;
            }
        };

        // Same retry timing as RequestInstance: 1000 ms first try, 2000 ms on the single retry.
        MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(
                1000,
                1,
                1f));
        MyRequestQueue.add(MyStringRequest);
    }
    /**
     * Asks the server to restart the given instance and, on success, opens CreateNewInstance with
     * the returned instance id and code, the same way a new connection starts.
     */
    public void ReloginInstance(final String id)
    {

        pDialog.show();

        RequestQueue MyRequestQueue = Volley.newRequestQueue(this);
        StringRequest MyStringRequest = new StringRequest(com.android.volley.Request.Method.POST, ServerConstants.SESSION, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                pDialog.dismiss();
                try {
                    final JSONObject json = new JSONObject(response);
                    final boolean success = json.getBoolean("response");
                    // The "message" field is required here too; if it is missing the JSONException
                    // skips opening CreateNewInstance.
                    final String message = json.getString("message");
                    if(success) {
                        Intent intent = new Intent(ManageInstances.this, CreateNewInstance.class);
                        intent.putExtra("INSTANCE_ID", json.getString("instance_id"));
                        intent.putExtra("CODE", json.getString("code"));
                        startActivity(intent);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                AlertDialog.Builder adb = new AlertDialog.Builder(ManageInstances.this);
                adb.setCancelable(false);
                adb.setTitle(getString(R.string.no_internet_title));
                adb.setMessage(getString(R.string.no_internet_message));
                adb.setNegativeButton("OK", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {dialog.dismiss();}});
                adb.create().show();
            }
        }){
            @Override
            public Map<String,String> getParams(){

                Map<String,String> params = AppUtils.mapOf(
                        "action", "reboot_instance");
                AppUtils.putApiKey(ManageInstances.this, params, "api_key");
                params.put("team_id", preferences4.getString("team_id", ""));
                // id is the row's token text, passed by the re-login button's confirm handler.
                params.put("instance_id", id);
                params.put("access_token", preferences4.getString("access_token", ""));
                return params;
            }
        };

        // Same retry timing as the other session requests: one retry, with the timeout growing
        // from 1000 ms to 2000 ms.
        MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(
                1000,
                1,
                1f));
        MyRequestQueue.add(MyStringRequest);
    }
    /**
     * Inflates one row for a single record, fills its labels and avatar, wires its buttons and
     * appends it to instancesLayout; the listeners later read values back from the row's labels,
     * not from the parameters.
     */
    public void addInstance(final String id, final String pid, final String name, final String token, final String avatar, final String status, final String changed, final String created)
    {
        // Inflated without a parent, so the row gets its layout parameters only when addView
        // attaches it at the end.
        final LinearLayout instanceLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.custom_instance_list, null);

        final TextView idTextView = (TextView) instanceLayout.findViewById(R.id.idTextView);

        final TextView tokenTextView = (TextView) instanceLayout.findViewById(R.id.tokenTextView);
        final TextView nameTextView = (TextView) instanceLayout.findViewById(R.id.nameTextView);
        final TextView pidTextView = (TextView) instanceLayout.findViewById(R.id.pidTextView);
        final TextView statusTextView = (TextView) instanceLayout.findViewById(R.id.statusTextView);
        final LinearLayout accountInfoLayout = 	(LinearLayout) instanceLayout.findViewById(R.id.linearLayout);

        idTextView.setText(id);
        tokenTextView.setText(token);
        nameTextView.setText(name);
        pidTextView.setText(pid);


        // Only the exact string "1" counts as connected; any other status, including empty, shows
        // "Disconnected".
        if(status.equals("1"))
        statusTextView.setText("Connected");
        else
            statusTextView.setText("Disconnected");


        final ImageView profileImageView = (ImageView) instanceLayout.findViewById(R.id.profileImageView);
        // Memory and disk caching are both off, so the avatar is fetched from its URL each time a
        // row is built, showing the placeholder icon until it loads.
        Glide.with(getApplicationContext())
                .load(avatar)
                .centerCrop()
                .placeholder(R.drawable.icon_user_profile)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(profileImageView);




        final LinearLayout moredetialsLayout = 	(LinearLayout) instanceLayout.findViewById(R.id.moredetialsLL);
        final LinearLayout reloginLayout = 	(LinearLayout) instanceLayout.findViewById(R.id.reloginLL);
        final LinearLayout deleteLayout = 	(LinearLayout) instanceLayout.findViewById(R.id.deleteLL);




        // The details button and the whole row body share the same handler; both decide from the
        // status label's text, so this check depends on matching the "Connected" string set above.
        moredetialsLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if(statusTextView.getText().toString().equals("Connected")) {
                    Intent intent = new Intent(ManageInstances.this, InstanceDetails.class);
                    // The record id goes as ACCOUNT_ID and the token as INSTANCE_ID, the same
                    // token that re-login and delete send as instance_id.
                    intent.putExtra("ACCOUNT_ID", idTextView.getText().toString());
                    intent.putExtra("INSTANCE_ID", tokenTextView.getText().toString());
                    startActivity(intent);

                }
                else {
                    AppUtils.showToast(ManageInstances.this,"Re-login Required",Toast.LENGTH_LONG);
                }

            }
        });
        accountInfoLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if(statusTextView.getText().toString().equals("Connected")) {
                    Intent intent = new Intent(ManageInstances.this, InstanceDetails.class);
                    intent.putExtra("ACCOUNT_ID", idTextView.getText().toString());
                    intent.putExtra("INSTANCE_ID", tokenTextView.getText().toString());
                    startActivity(intent);

                }
                else {
                    AppUtils.showToast(ManageInstances.this,"Re-login Required",Toast.LENGTH_LONG);
                }

            }
        });
        // Re-login is confirmed first; the dialog cannot be dismissed by tapping outside, and NO
        // does nothing.
        reloginLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                new AlertDialog.Builder(ManageInstances.this)
                        .setMessage("Are you sure you want to re-login?")
                        .setCancelable(false)
                        .setPositiveButton("YES",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {

                                        ReloginInstance(tokenTextView.getText().toString());
                                    }
                                })
                        .setNegativeButton("NO",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        // Action for 'NO' Button
                                    }
                                }).show();


            }
        });
        // Delete is confirmed first; instanceLayout is handed to DeleteInstance so the exact row
        // can be removed once the server replies.
        deleteLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                new AlertDialog.Builder(ManageInstances.this)
                        .setMessage("Are you sure you want to delete?")
                        .setCancelable(false)
                        .setPositiveButton("YES",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {

                                        DeleteInstance(instanceLayout, tokenTextView.getText().toString());
                                    }
                                })
                        .setNegativeButton("NO",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        // Action for 'NO' Button
                                    }
                                }).show();


            }
        });


        instancesLayout.addView(instanceLayout);
    }
    /**
     * Sets up views and listeners in the order they are needed; the list itself is not loaded here
     * but in onResume, which runs after onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_instances);

        // Preferences are read before anything else because the add button and every request read
        // from them.
        preferences4=getSharedPreferences("TuitionClassManagementSystem", MODE_PRIVATE);

        placeholderLayout = (LinearLayout) findViewById(R.id.placeHolderLayout);
        // The dialog is created here, before onResume's Request first calls show on it.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getResources().getString(R.string.please_wait));
        pDialog.setIndeterminate(false);

        try {
            // getSupportActionBar returns null when the theme has no action bar, and the catch
            // only logs in that case.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            Log.e("SearchActivity Toolbar", "You have got a NULL POINTER EXCEPTION");
        }
        setTitle("Manage Connections");



        addConnectionButton = (FloatingTextButton) findViewById(R.id.addConnection);
        addConnectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The limit is stored as a string and parsed each tap; with a limit of 3 and
                // instanceCount 3, 3 > 3 is false, so the toast reads "You can connect only 3
                // accounts".
                int max = Integer.parseInt(preferences4.getString("number_accounts", ""));
                if(max>instanceCount)
                    RequestInstance();
                else {
                    Toast.makeText(getApplicationContext(), "You can connect only " + max + " accounts", Toast.LENGTH_LONG).show();
                }
            }
        });
        instanceScrollView = (ScrollView) findViewById(R.id.instanceScroll);
        // Hides the add button once the list is scrolled down and brings it back near the top, so
        // it does not cover rows further down.
        instanceScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {

                // Above a scroll offset of 700 px the button is shown; the visibility check means
                // the animation runs only once each time the offset crosses that point, not on
                // every scroll event.
                if (instanceScrollView.getScrollY() < 700) {
                    if (addConnectionButton.getVisibility() == View.GONE) {
                        addConnectionButton.setVisibility(View.VISIBLE);
                        // Slides in from button height plus 1000 px below its place, so it starts
                        // off screen on typical screen sizes.
                        TranslateAnimation animate = new TranslateAnimation(
                                0,                 //fromXDelta
                                0,                 //toXDelta
                                addConnectionButton.getHeight() + 1000,  //fromYDelta
                                0);                //toYDelta
                        animate.setDuration(500);
                        // Fill-after keeps the view at the animation's last frame after the 500 ms
                        // run.
                        animate.setFillAfter(true);
                        addConnectionButton.startAnimation(animate);
                    }
                } else {
                    if (addConnectionButton.getVisibility() == View.VISIBLE) {
                        addConnectionButton.setVisibility(View.GONE);
                        // The reverse slide moves the button down by the same distance while its
                        // visibility is already GONE.
                        TranslateAnimation animate = new TranslateAnimation(
                                0,                 //fromXDelta
                                0,                 //toXDelta
                                0,  //fromYDelta
                                addConnectionButton.getHeight() + 1000);                //toYDelta
                        animate.setDuration(500);
                        animate.setFillAfter(true);
                        addConnectionButton.startAnimation(animate);
                    }
                }
            }
        });
        // Assigned last, which still comes before onResume's Request, the first code that uses it.
        instancesLayout = (LinearLayout) findViewById(R.id.instancesLayout);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's Up button just closes this screen and returns to the previous one.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads the list each time the screen comes back to the front, so rows change after
     * returning from CreateNewInstance or InstanceDetails.
     */
    @Override
    public void onResume() {
        super.onResume();
          Request();
    }
}
