/*
 * Shows the signed-in user's profile and message counters, and offers help, plan, edit-account and
 * logout actions. onCreate opens the shared "TuitionClassManagementSystem" preferences, binds the
 * views, wires the expandable details card and then calls RequestStats, whose Volley POST fills
 * the five counter views when the server answers. onResume refreshes the name, email and plan text
 * from the same preferences each time the screen comes back. The keys read here are the ones
 * LoginActivity writes at sign-in, and logout sets account_session to false so MainActivity routes
 * to the welcome flow on the next launch. PaymentHelp, Plans, editAccount and logoutButton take a
 * View parameter, the signature a click handler needs.
 */
package com.mivitra.whatspromotion;

import com.mivitra.Server_Configuration.ServerConstants;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.mivitra.util.AppUtils;

@SuppressLint("NonConstantResourceId")
public class FullDetailsActivity extends AppCompatActivity {

    public TextView businessNameTextView;
    public TextView brandNameTextView;
    public TextView planDetailsTextView;
    public ImageView detailsArrowImageView;
    public TextView userNameTextView;
    /**
     * Opened in onCreate and read by every other method here, so none of them may run before
     * onCreate.
     */
    public SharedPreferences prefs;
    /**
     * Shown when the stats request starts and dismissed in both the success and the error
     * callback.
     */
    public ProgressDialog pDialog;
    public TextView totalBulkTextView;
    public TextView sentBulkTextView;
    public TextView failedBulkTextView;
    public TextView chatbotSentTextView;
    public TextView autoSentTextView;
    /**
     * Tapping this card toggles detailsLayout and swaps the arrow icon; see the listener in
     * onCreate.
     */
    public CardView variantCardView;
    public LinearLayout detailsLayout;

    /**
     * Builds a help message from the stored mobile, email and plan name, then opens a WhatsApp
     * send link to the support number with that text filled in; a preference that was never stored
     * appears as an empty value after its label.
     */
    @SuppressLint("SetTextI18n")
    public void PaymentHelp(View v) {

        String Data = "";

        Data = Data + "Hello WhatsPromotion" + "\n" + "We need help" + "\n";
        Data = Data + "Mobile : " + prefs.getString("user_mobile", "") + "\n";
        Data = Data + "Email  : " + prefs.getString("use_mail", "") + "\n";
        Data = Data + "Plan Name : " + prefs.getString("user_plan_name", "") + "\n";


        try {
            // URLEncoder turns spaces into + and each newline into %0A, so "We need help\n" is
            // sent as We+need+help%0A. The default number is used only when support_number has
            // never been stored.
            String url = "https://api.whatsapp.com/send?phone=" + prefs.getString("support_number", "+15550100100") + "&text=" + URLEncoder.encode(Data, "UTF-8");
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        } catch (Exception ignored) {
            // Reached if UTF-8 encoding fails or if startActivity throws because no app handles
            // the link; the user gets a long toast instead of a crash.
            AppUtils.showToast(FullDetailsActivity.this, "WhatsApp not installed or you check app settings", Toast.LENGTH_LONG);
        }
    }

    public void Plans(View v) {

        Intent i = new Intent(FullDetailsActivity.this, PlansActivity.class);
        startActivity(i);
    }

    public void RequestStats() {

        // Shown before the request is queued; both callbacks dismiss it, so the dialog is hidden
        // again whether the request succeeds or fails.
        pDialog.show();

        // Instantiate the RequestQueue.
        RequestQueue queue = Volley.newRequestQueue(FullDetailsActivity.this);
        String url = ServerConstants.USERS_DATA;

// Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Dismissed before parsing so that a JSON error below cannot leave the
                        // dialog on screen.
                        pDialog.dismiss();
                        try {
                            JSONObject jsnResponse = new JSONObject(response);

                            // If the server flag is false, nothing is shown and the counters keep
                            // their current text; a missing flag throws and ends in the catch
                            // below.
                            boolean responseCode = jsnResponse.getBoolean("response");
                            String message = jsnResponse.getString("message");
                            Log.i("MyAdsDetails", jsnResponse.toString());

                            if (responseCode) {

                                JSONArray data = jsnResponse.optJSONArray("data");

                                int dataCount = data.length();

                                // Each element writes into the same five views, so with two
                                // entries only the second entry's counts remain; an empty array
                                // leaves the views unchanged.
                                for (int c = 0; c < dataCount; c++) {

                                    JSONObject jsonObjectTop = data.getJSONObject(c);

                                    // optString returns an empty string for a missing key, so an
                                    // absent counter blanks its view instead of throwing.
                                    chatbotSentTextView.setText(jsonObjectTop.optString("wa_chatbot_count"));
                                    autoSentTextView.setText(jsonObjectTop.optString("wa_autoresponder_count"));
                                    totalBulkTextView.setText(jsonObjectTop.optString("wa_bulk_total_count"));
                                    sentBulkTextView.setText(jsonObjectTop.optString("wa_bulk_sent_count"));
                                    failedBulkTextView.setText(jsonObjectTop.optString("wa_bulk_failed_count"));
                                }
                            }


                        } catch (JSONException e) {
                            // Malformed JSON is only logged; the screen keeps whatever counters it
                            // already had.
                            e.printStackTrace();
                        }
                    }
                }, error -> {

            pDialog.dismiss();

            // Any network or HTTP error shows a dialog that cannot be cancelled, and its OK button
            // closes this screen, so the user goes back rather than staying on a profile with
            // blank counters.
            AlertDialog.Builder builder = new AlertDialog.Builder(FullDetailsActivity.this);
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.no_internet_title));
            builder.setMessage(getString(R.string.no_internet_message));
            builder.setNegativeButton("OK", (dialog, which) -> {
                finish();
                dialog.dismiss();
            });
            AlertDialog alert = builder.create();
            alert.show();
        }) {

            @Override
            public Map<String, String> getHeaders() {
                // Uses the same shared header set as the login request.
                return com.mivitra.util.HeaderUtil.getHeaders();
            }

            @Override
            public Map<String, String> getParams() {
                // The form body is action=get_stats, the API key under api_key, the stored team_id
                // (empty if login never stored one) and close=close, in the same shape as the
                // login request.
                Map<String, String> params = AppUtils.mapOf("action", "get_stats");
                AppUtils.putApiKey(FullDetailsActivity.this, params, "api_key");
                params.put("team_id", prefs.getString("team_id", ""));
                params.put("close", "close");
                return params;
            }
        };

// Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    public void editAccount(View v) {
        startActivity(new Intent(FullDetailsActivity.this, EditAccountActivity.class));
    }


    /**
     * Asks for confirmation first; No has a null listener, so it only closes the dialog.
     */
    public void logoutButton(View v) {

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage("Are you sure you want to logout?")
                .setCancelable(false)
                .setPositiveButton("Yes", (confirmDialog, which) -> {
                    SharedPreferences.Editor edit = prefs.edit();
                    // Only the session flag is cleared; the other profile keys stay in preferences
                    // until the next login writes over them.
                    edit.putBoolean("account_session", false);
                    // commit writes synchronously, so the flag is saved before MainActivity reads
                    // it.
                    edit.commit();
                    Intent intent = new Intent(FullDetailsActivity.this, MainActivity.class);
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // NEW_TASK together with CLEAR_TASK empties the back stack, so Back after
                    // logout cannot return to the signed-in screens; this call sets the flag value
                    // the intent finally carries.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();

                })
                .setNegativeButton("No", null).show();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_full_details);

        // Same file name as LoginActivity and MainActivity, which is how the login data reaches
        // this screen.
        prefs = getSharedPreferences("TuitionClassManagementSystem", MODE_PRIVATE);
        setTitle("Profile Details");
        getSupportActionBar().setElevation(0);
        try {
            // Guarded so that a missing action bar does not crash the screen; without it there is
            // no up arrow to produce the home item handled below.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            Log.e("SearchActivity Toolbar", "You have got a NULL POINTER EXCEPTION");
        }

        // Must exist before RequestStats runs at the end of onCreate, because that method calls
        // show on it.
        pDialog = new ProgressDialog(FullDetailsActivity.this);
        pDialog.setMessage(getResources().getString(R.string.please_wait));
        pDialog.setIndeterminate(false);

        // Every counter view must be bound before RequestStats, since its response callback writes
        // into these fields.
        planDetailsTextView = (TextView) findViewById(R.id.planDetailsTextView);
        totalBulkTextView = (TextView) findViewById(R.id.totalBulk);
        sentBulkTextView = (TextView) findViewById(R.id.sentBulk);
        failedBulkTextView = (TextView) findViewById(R.id.failedBulk);
        chatbotSentTextView = (TextView) findViewById(R.id.chatbotSent);
        autoSentTextView = (TextView) findViewById(R.id.autoSent);

        brandNameTextView = (TextView) findViewById(R.id.brandNameTextView);
        businessNameTextView = (TextView) findViewById(R.id.businessNameTextView);
        userNameTextView = (TextView) findViewById(R.id.userNameTextView);

        ImageView profileImageView = (ImageView) findViewById(R.id.profileImageView);

        variantCardView = (CardView) findViewById(R.id.varientCardView);
        detailsLayout = (LinearLayout) findViewById(R.id.detailsLayout);
        detailsArrowImageView = (ImageView) findViewById(R.id.detailsArrowImageView);

        CardView graphCardView = (CardView) findViewById(R.id.graphCardView);


        variantCardView.setOnClickListener(v -> {
            // Only GONE expands the panel; VISIBLE, and also INVISIBLE if it were ever set,
            // collapses it to GONE with the right-arrow icon.
            if (detailsLayout.getVisibility() == View.GONE) {
                detailsLayout.setVisibility(View.VISIBLE);
                detailsArrowImageView.setBackgroundResource(R.drawable.ic_arrow_up);
            } else {
                detailsLayout.setVisibility(View.GONE);
                detailsArrowImageView.setBackgroundResource(R.drawable.ic_right_arrow);
            }
        });

        // Called last so that the dialog and the views already exist. It runs once per creation,
        // so the counters refresh when the activity is recreated, not on every resume.
        RequestStats();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            // The action-bar up arrow closes this screen and returns to the previous one.
            case android.R.id.home:
                FullDetailsActivity.this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Runs after onCreate and again each time the screen returns, so preference changes made while
     * the user was away appear without reloading the activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        businessNameTextView.setText(prefs.getString("user_business_name", ""));
        // The brand field actually shows the stored email under the use_mail key.
        brandNameTextView.setText(prefs.getString("use_mail", ""));
        userNameTextView.setText(prefs.getString("user_name", ""));

        // For example, plan "Basic" with a stored end date reads "Basic till " followed by that
        // date; if neither value is stored, the text is just " till ".
        planDetailsTextView.setText(prefs.getString("user_plan_name", "") + " till " + prefs.getString("user_plan_end_date", ""));

    }
}
