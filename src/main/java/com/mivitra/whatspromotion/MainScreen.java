/*
 * Main menu screen that shows the stored business name, email and plan, and opens the app's other
 * screens from button handlers. onCreate binds the views and the shared preferences, then Request
 * posts a session query. The reply listener copies app settings, the account record and the plan
 * list into preferences and calls SetSession. SetSession repaints the header and may show the
 * disabled-account or forced-update dialog. onResume also calls SetSession, so stored values
 * appear at once and again after the reply; Back goes through the exit dialog instead of the
 * default finish.
 */
package com.mivitra.whatspromotion;

import com.mivitra.Server_Configuration.ServerConstants;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.mivitra.LeadsExtractor.LeadsExtractorActivity;
import com.mivitra.groups.GroupList;
import com.mivitra.manageinstances.ManageInstances;
import com.mivitra.moreapps.MoreAppsActivity;
import com.mivitra.templates.TemplateList;
import com.mivitra.util.HeaderUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.mivitra.util.AppUtils;

public class MainScreen extends AppCompatActivity {
    public FirebaseAuth mAuth;
    public FirebaseAuth.AuthStateListener mAuthListener;
    /**
     * Single store for everything this screen reads and writes: the session saved from the server
     * reply, the plan list and the update settings. It is assigned in onCreate, so no method that
     * touches it may run before that.
     */
    public SharedPreferences sharedPrefs;
    /**
     * Header line that SetSession fills with the plan name followed by the plan end date in
     * parentheses.
     */
    public TextView subscriptionDetailsView;
    public TextView businessNameView,emailView;

    public void AboutApp(View view) {
        Intent a = new Intent(this, FAQActivity.class);
        startActivity(a);
    }

    public void BusinessLeads(View view) {
        Intent a = new Intent(this, LeadsExtractorActivity.class);
        startActivity(a);
    }

    /**
     * Shows a three-button dialog. EXIT finishes the activity, RATE US opens the store listing and
     * then finishes, and CANCEL has no listener, so it only dismisses and leaves the screen open.
     * Because setCancelable(false), tapping outside or pressing Back does not close it.
     */
    public void ExitButton() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Thank you for joining us. We will provide better as much as possible for all users. Please Rate us by click on below button")
                .setCancelable(false)
                .setPositiveButton("EXIT", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface alertDialog, int which) {
                        MainScreen.this.finish();
                    }
                })
                .setNegativeButton(" RATE US", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface alertDialog, int which) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mivitra.whatspromotion")));
                        MainScreen.this.finish();
                    }
                }).setNeutralButton("CANCEL", null).show();
    }

    public void ManageGroups(View view) {
        Intent a = new Intent(this, GroupList.class);
        startActivity(a);
    }

    public void ManageInstances(View view) {
        Intent a = new Intent(this, ManageInstances.class);
        startActivity(a);
    }
    public void ManageTemplates(View view) {
        Intent a = new Intent(this, TemplateList.class);
        startActivity(a);
    }

    public void MoreApps(View view) {
        Intent a = new Intent(this, MoreAppsActivity.class);
        startActivity(a);
    }

    /**
     * Posts the get_session form and, on a reply, saves its contents to sharedPrefs in three
     * independent stages before SetSession refreshes the screen. A network error reaches the empty
     * error listener, so the stored values and the screen stay as they were.
     */
    public void Request() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,ServerConstants.USERS_DATA,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Read up front, but the settings below are saved whatever its value;
                            // it only gates the account and plan stages.
                            boolean success = jsonObject.getBoolean("response");
                            jsonObject.getString("message");
                            // All seven settings are committed together. If any key is missing,
                            // getString or getBoolean throws before commit, so none of them is
                            // saved, and the exception also skips both later stages.
                            SharedPreferences.Editor editor = sharedPrefs.edit();
                            editor.putString("updates_text",jsonObject.getString("updates"));
                            editor.putString("version_code",jsonObject.getString("versioncode"));
                            editor.putString("version_name",jsonObject.getString("version_name"));
                            editor.putString("support_number",jsonObject.getString("support_number"));
                            editor.putString("app_link",jsonObject.getString("app_link"));
                            editor.putString("video_link",jsonObject.getString("video_link"));
                            editor.putBoolean("force_update",jsonObject.getBoolean("force_update"));
                            editor.commit();
                            if(success == true){
                                JSONArray jsonArray = jsonObject.optJSONArray("data");
                                int array_len = jsonArray.length();
                                // Account fields are stored only when data holds exactly one
                                // record, so the loop below runs at most once. With zero or
                                // several records it is skipped and the previous user_* keys
                                // remain.
                                if(array_len == 1){
                                    for (int i=0;i < array_len;i++){

                                        JSONObject json_data = jsonArray.getJSONObject(i);

                                        SharedPreferences.Editor editor2 = sharedPrefs.edit();
                                        editor2.putBoolean("account_session", true);
                                        editor2.putString("user_id", json_data.optString("id").toString());
                                        editor2.putString("user_name", json_data.optString("fullname").toString());
                                        editor2.putString("user_code", json_data.optString("ids").toString());
                                        editor2.putString("user_login_counter", json_data.optString("login_counter").toString());
                                        editor2.putString("user_business_name", json_data.optString("business_name").toString());
                                        editor2.putString("business_category", json_data.optString("business_category").toString());
                                        editor2.putString("use_mail", json_data.optString("email").toString());
                                        editor2.putString("country_calling_code", json_data.optString("country_code").toString());
                                        editor2.putString("user_mobile", json_data.optString("mobile_number").toString());
                                        editor2.putString("user_business_address", json_data.optString("user_location").toString());
                                        editor2.putString("user_plan_name", json_data.optString("plan_name").toString());
                                        editor2.putString("user_plan_end_date", json_data.optString("expiration_date").toString());
                                        editor2.putString("user_status", json_data.optString("status").toString());
                                        editor2.putString("access_token", json_data.optString("access_token").toString());
                                        editor2.putString("team_id", json_data.optString("team_id").toString());
                                        editor2.putString("user_plan_id", json_data.optString("plan_id").toString());
                                        // permissions arrives as a string holding a JSON object
                                        // and is parsed here. If it is empty or not valid JSON,
                                        // the constructor throws, editor2.commit is never reached
                                        // and none of this record's account fields are saved.
                                        JSONObject usr_premissions = new JSONObject(json_data.optString("permissions").toString());
                                        editor2.putString("whatsapp_enable", usr_premissions.optString("whatsapp_enable").toString());
                                        editor2.putString("whatsapp_profile", usr_premissions.optString("whatsapp_profile").toString());
                                        editor2.putString("whatsapp_autoresponder", usr_premissions.optString("whatsapp_autoresponder").toString());
                                        editor2.putString("whatsapp_chatbot", usr_premissions.optString("whatsapp_chatbot").toString());
                                        editor2.putString("whatsapp_export_participants", usr_premissions.optString("whatsapp_export_participants").toString());
                                        editor2.putString("whatsapp_autoresponder_media", usr_premissions.optString("whatsapp_autoresponder_media").toString());
                                        editor2.putString("whatsapp_autoresponder_delay", usr_premissions.optString("whatsapp_autoresponder_delay").toString());
                                        editor2.putString("whatsapp_bulk_media", usr_premissions.optString("whatsapp_bulk_media").toString());
                                        editor2.putString("whatsapp_bulk_max_contact_group", usr_premissions.optString("whatsapp_bulk_max_contact_group").toString());
                                        editor2.putString("whatsapp_bulk_max_phone_numbers", usr_premissions.optString("whatsapp_bulk_max_phone_numbers").toString());
                                        editor2.putString("whatsapp_button_status", usr_premissions.optString("whatsapp_button_status").toString());
                                        editor2.putString("whatsapp_list_message_status", usr_premissions.optString("whatsapp_list_message_status").toString());
                                        editor2.putString("whatsapp_message_per_day", usr_premissions.optString("whatsapp_message_per_day").toString());
                                        editor2.putString("caption_enable", usr_premissions.optString("caption_enable").toString());
                                        editor2.putString("account_manager_enable", usr_premissions.optString("account_manager_enable").toString());
                                        editor2.putString("am_whatsapp_profiles", usr_premissions.optString("am_whatsapp_profiles").toString());
                                        editor2.putString("number_accounts", usr_premissions.optString("number_accounts").toString());
                                        // Commits account_session true together with the fields,
                                        // marking the stored session as present.
                                        editor2.commit();


                                    }



                                }

                            }


                            if(success == true){
                                JSONArray jsonArray = jsonObject.optJSONArray("plan_data");
                                int array_len = jsonArray.length();
                                if(array_len > 0){

                                    // Plan keys are numbered from 1 in array order, so three plans
                                    // give PLAN_ID_1 to PLAN_ID_3, and likewise for the name,
                                    // amount and dollar keys; X always equals i plus one.
                                    int X = 1;
                                    for (int i=0;i < array_len;i++){
                                        JSONObject json_data = jsonArray.getJSONObject(i);
                                        Log.i("PLAN_AMOUNT_"+X,json_data.optString("price_monthly").toString());
                                        // Each plan is committed on its own, so if a later element
                                        // fails, the plans already written are kept.
                                        editor = sharedPrefs.edit();
                                        editor.putString("PLAN_ID_"+X,json_data.optString("id").toString());
                                        editor.putString("PLAN_NAME_"+X,json_data.optString("name").toString());
                                        editor.putString("PLAN_AMOUNT_"+X,json_data.optString("price_monthly").toString());
                                        editor.putString("PLAN_DOLLER_"+X,json_data.optString("price_doller").toString());
                                        X++;
                                        editor.commit();
                                    }

                                }

                            }


                        } catch (JSONException e) {
                            // a malformed response leaves the stored session as it was
                        }
                        // Runs after the try and also after a caught JSONException, so the screen
                        // is repainted from whatever sharedPrefs now holds, including values from
                        // before this reply; a screen already closed or rotated away is left alone.
                        if (!isFinishing() && !isDestroyed()) {
                            SetSession();
                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers come entirely from HeaderUtil; this request adds none of its own.
                return HeaderUtil.getHeaders();
            }

            @Override
            public Map<String, String> getParams() {

                // The form sent is action=get_session, the API key that AppUtils.putApiKey adds
                // under api_key, user_email from the stored use_mail, and close=close. An unset
                // email is sent as an empty string.
                Map<String, String> params = AppUtils.mapOf("action", "get_session");
                AppUtils.putApiKey(MainScreen.this, params, "api_key");
                params.put("user_email",  sharedPrefs.getString("use_mail",""));
                params.put("close", "close");
                return params;
            }
        };

        // A new Volley queue is created on every call.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);

    }

    /**
     * Fills the three header views from sharedPrefs and checks two stored conditions. It reads
     * only local values, so it works before any reply arrives; both onResume and the reply
     * listener call it.
     */
    public void SetSession(){
        subscriptionDetailsView.setText(sharedPrefs.getString("user_plan_name","")+" ("+sharedPrefs.getString("user_plan_end_date","")+")");
        businessNameView.setText(sharedPrefs.getString("user_business_name",""));
        emailView.setText(sharedPrefs.getString("use_mail",""));
        // A missing user_status defaults to 2 and passes. Any other stored value, for example 0,
        // opens the disable dialog.
        if(!sharedPrefs.getString("user_status","2").equals("2")){
            loginDisableAlert();
        }

        // The update dialog needs both a stored version_code above 12 and force_update true. A
        // code of 13 with true shows it, while 12 or a missing code (default 12) does not. Since
        // onResume calls SetSession, the dialog comes back each time the screen resumes while both
        // conditions hold.
        if(12 < Integer.parseInt(sharedPrefs.getString("version_code","12"))){
            if(sharedPrefs.getBoolean("force_update",false) == true){
                updateAlert();
            }
        }
    }

    public void ViewDetails(View view) {
        Intent a = new Intent(this, FullDetailsActivity.class);
        startActivity(a);
    }

    /**
     * Opens the stored video_link with ACTION_VIEW. If starting it throws, for example when no app
     * handles the link, a toast is shown instead.
     */
    public void WatchTutorial(View view) {
        try {
            Intent wpIntent = new Intent(Intent.ACTION_VIEW);
            wpIntent.setData(Uri.parse(sharedPrefs.getString("video_link","")));
            startActivity(wpIntent);
        } catch (Exception e) {AppUtils.showToast(this,"WhatsApp not installed or you check app settings",Toast.LENGTH_LONG);}
    }
    /**
     * OK is the only way out of this non-cancelable dialog: it clears account_session and ends the
     * process.
     */
    public void loginDisableAlert(){
        AlertDialog.Builder alerts = new AlertDialog.Builder(this);
        alerts.setCancelable(false);
        alerts.setTitle("Account Disable Alert");
        alerts.setMessage("Your account is disabled please contact to team");
        alerts.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean("account_session",false);
                // commit writes synchronously, so the cleared flag is on disk before System.exit
                // stops the process; an asynchronous apply might not finish in time.
                editor.commit();
                System.exit(0);


            }
        });
        AlertDialog alert = alerts.create();
        alert.show();
    }

    @Override
    public void onBackPressed() {
        // Back opens the exit dialog instead of finishing the activity directly.
        ExitButton();
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main_screen);
        // Must be assigned before Request and SetSession run, since both read it. Every key this
        // class uses lives in this one private preferences file.
        sharedPrefs = getSharedPreferences("TuitionClassManagementSystem", Activity.MODE_PRIVATE);

        setTitle("WhatsPromotion");

        // Views are bound before Request, whose reply handler writes to them through SetSession.
        subscriptionDetailsView = (TextView) findViewById(R.id.subscriptionDetailsTextview);
        businessNameView = (TextView) findViewById(R.id.businessNameTextView);
        emailView = (TextView) findViewById(R.id.emailIDTextView);




        // firebase
        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();
        // The listener only logs the sign-in state, using the Firebase user ID when signed in.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    // User is signed in
                    Log.d("account",  "onAuthStateChanged:signed_in:" + user.getUid());
                } else {
                    // User is signed out
                    Log.d("account", "onAuthStateChanged:signed_out");
                }
            }
        };

        // Animations
        AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
        // Each pass fades from transparent to opaque over 1000 ms. Six repeats give 7 passes in
        // all, with every second pass reversed, so the animation lasts 7 seconds and the final
        // forward pass leaves both views opaque.
        animation1.setDuration(1000);
        animation1.setRepeatCount(6);
        animation1.setRepeatMode(Animation.REVERSE);

        // Both views share one animation object, so they pulse in step.
        findViewById(R.id.imageView9).startAnimation(animation1);
        findViewById(R.id.watchVideo).startAnimation(animation1);

        // Called on every onCreate, including recreation after rotation, so each creation fetches
        // the session again.
        Request();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main2, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only action_premium is handled here: it opens PlansActivity and returns true to consume
        // the event. Other items go to the superclass.
        int id = item.getItemId();


        // noinspection SimplifiableIfStatement
        if (id == R.id.action_premium) {
            Intent a = new Intent(this, PlansActivity.class);
            startActivity(a);
            return true;
        }



        return super.onOptionsItemSelected(item);
    }


    @Override

    public void onResume() {
        super.onResume();
        // Repaints from stored values each time the screen returns, so values saved elsewhere show
        // up and the status and update checks run again.
        SetSession();
    }

    /**
     * Shows the stored updates_text in a non-cancelable dialog whose only button opens the stored
     * app_link; any exception while starting that link shows an ERROR toast. The click dismisses
     * the dialog, but it returns on the next onResume while the update condition holds.
     */
    public void updateAlert(){
        AlertDialog.Builder alerts = new AlertDialog.Builder(this);
        alerts.setCancelable(false);
        alerts.setTitle("New Update Alert");
        alerts.setMessage(sharedPrefs.getString("updates_text", ""));
        alerts.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


                try {

                    Intent wpIntent = new Intent(Intent.ACTION_VIEW);
                    wpIntent.setData(Uri.parse(sharedPrefs.getString("app_link","")));
                    startActivity(wpIntent);
                } catch (Exception e) {
                    AppUtils.showToast(MainScreen.this,"ERROR",Toast.LENGTH_LONG);
                }


            }
        });
        AlertDialog alert = alerts.create();
        alert.show();
    }
}
