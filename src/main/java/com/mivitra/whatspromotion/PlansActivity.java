/*
 * Sells one of three paid plans through Razorpay Checkout and then records the purchase with the
 * server. onCreate reads plan prices from SharedPreferences, choosing rupee or dollar keys by the
 * stored calling code. A plan button sets the shared planName, planNumber and planAmount fields
 * and runs GetOrderNumber, whose reply fills orderId and keyId before startPayment opens Checkout.
 * Checkout reports back through onPaymentSuccess, which runs SendUserData. Its reply overwrites
 * the session and permission preferences and restarts MainScreen, so each step depends on fields
 * set by the step before it.
 */
package com.mivitra.whatspromotion;

import com.mivitra.Server_Configuration.ServerConstants;

import static com.mivitra.whatspromotion.PreferencesConstants.APP_MAIN_PREF;
import static com.mivitra.whatspromotion.PreferencesConstants.SessionManager.*;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mivitra.Server_Configuration.MultipartUtility;
import com.mivitra.util.MyFunctions;
import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;

import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.mivitra.util.AppUtils;

/**
 * Registered with Checkout as the PaymentResultListener, so payment results come back to
 * onPaymentSuccess and onPaymentError on this activity.
 */
public class PlansActivity extends AppCompatActivity implements PaymentResultListener{

    public TextView  currentPlanView, validUptoView;
    public Button basicPlanButton, standardPlanButton, premiumPlanButton;

    /**
     * The plan fields are set on the main thread by a button handler and read later by the
     * background tasks and startPayment. Amounts stay strings as read from preferences and are
     * parsed only in startPayment.
     */
    public String planName="", planAmount="", planNumber="", basicAmount="", standardAmount="", premiumAmount="";
    /**
     * orderId and keyId start empty and are filled only from a successful GetOrderNumber reply,
     * just before startPayment reads them.
     */
    public String currency= "INR", orderId="", keyId="";
    public SharedPreferences prefs;
    /**
     * Holds the "response" flag of the latest SendUserData reply.
     */
    public boolean responseOk;

    /**
     * Picks the plan stored under the keys ending in 2. With nothing stored, this gives name
     * "Basic Plan" and id "2", and the amount is whatever onCreate chose for the current currency.
     */
    public void BasicPlanButton(View view) {
        planName = prefs.getString("PLAN_NAME_2", "Basic Plan");
        planNumber = prefs.getString("PLAN_ID_2", "2");
        planAmount = basicAmount;
        new GetOrderNumber().execute(ServerConstants.GET_ORDER);
    }

    /**
     * Answers locally with a toast and starts no order or payment.
     */
    public void FreePlanButton(View view) {
        AppUtils.showToast(this, "It's Already Availed", Toast.LENGTH_LONG);
    }

    /**
     * Opens a WhatsApp chat with the support number, prefilled with the user's mobile, email and
     * plan name from preferences.
     */
    public void PaymentHelp(View view) {
        // support message with the user's contact and plan details
        String helpText = "Hello WhatsPromotion\nWe need help\n"
                + "Mobile : " + prefs.getString(USER_MOBILE, "") + "\n"
                + "Email  : " + prefs.getString(USER_EMAIL, "") + "\n"
                + "Plan Name : " + prefs.getString(USER_PLAN_NAME, "") + "\n";

        try {
            Intent waIntent = new Intent(Intent.ACTION_VIEW);
            // The text is URL-encoded as UTF-8 so that its newlines and colons survive inside the
            // query string. The phone falls back to a placeholder when SUPPORT_NUMBER is unset.
            waIntent.setData(Uri.parse("https://api.whatsapp.com/send?phone="+ prefs.getString(SUPPORT_NUMBER, "+910000000000") +"&text=" + URLEncoder.encode(helpText, "UTF-8")));
            startActivity(waIntent);
        }catch (Exception e){
            // Reached when no app handles the link or encoding fails, so the user gets a toast
            // instead of a crash.
            AppUtils.showToast(this, "WhatsApp not installed or you check app settings", Toast.LENGTH_LONG);
        }
    }

    /**
     * Same flow as the basic plan, using the keys ending in 4 and the premium amount.
     */
    public void PremiumPlanButton(View view) {
        planName = prefs.getString("PLAN_NAME_4", "Premium Plan");
        planNumber = prefs.getString("PLAN_ID_4", "4");
        planAmount = premiumAmount;
        new GetOrderNumber().execute(ServerConstants.GET_ORDER);
    }

    /**
     * Same flow as the basic plan, using the keys ending in 3 and the standard amount.
     */
    public void StandardPlanButton(View view) {
        planName = prefs.getString("PLAN_NAME_3", "Standard Plan");
        planNumber = prefs.getString("PLAN_ID_3", "3");
        planAmount = standardAmount;
        new GetOrderNumber().execute(ServerConstants.GET_ORDER);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Warms up Razorpay Checkout ahead of the first startPayment call.
        Checkout.preload(getApplicationContext());

        setContentView(R.layout.activity_plans);

        try {
            // getSupportActionBar returns null when the theme has no action bar; the catch keeps
            // the screen usable without the up arrow.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            Log.e("SearchActivity Toolbar", "You have got a NULL POINTER EXCEPTION");
        }

        // prefs must be set before any button handler or task runs, since all of them read it.
        prefs = getSharedPreferences(APP_MAIN_PREF, Context.MODE_PRIVATE);

        setTitle("Plans Detail");

        basicPlanButton = (Button) findViewById(R.id.basicPlanButton);
        standardPlanButton = (Button) findViewById(R.id.standardPlanButton);
        premiumPlanButton = (Button) findViewById(R.id.premiumPlanButton);

        currentPlanView =  (TextView) findViewById(R.id.currentPlanTextView);
        validUptoView = (TextView) findViewById(R.id.validUptoTextView);

        CharSequence text = "Current Plan : " + prefs.getString(USER_PLAN_NAME, "");
        currentPlanView.setText(text);
        text = "Valid Up To : " + prefs.getString(USER_PLAN_END_DATE, "");
        validUptoView.setText(text);

        // The currency depends on whether the stored calling code contains "+91". For example,
        // "+91" gives INR with the PLAN_AMOUNT_* prices (basic "199" by default), and "+1" gives
        // USD with the PLAN_DOLLER_* prices (basic "4" by default).
        String phone_code = prefs.getString(COUNTRY_CALLING_CODE, "+91");
        if (phone_code.contains("+91")) {
            currency = "INR";
            basicAmount =  prefs.getString("PLAN_AMOUNT_2", "199");
            standardAmount =  prefs.getString("PLAN_AMOUNT_3", "399");
            premiumAmount =  prefs.getString("PLAN_AMOUNT_4", "499");

            text = "Pay ₹" + basicAmount;
            basicPlanButton.setText(text);

            text = "Pay ₹" + standardAmount;
            standardPlanButton.setText(text);

            text = "Pay ₹" + premiumAmount;
            premiumPlanButton.setText(text);

        }else {
            // Dollar prices come from separate keys, so both price sets must be kept in
            // preferences for the two branches to agree.
            currency = "USD";
            basicAmount =  prefs.getString("PLAN_DOLLER_2", "4");
            standardAmount =  prefs.getString("PLAN_DOLLER_3", "8");
            premiumAmount =  prefs.getString("PLAN_DOLLER_4", "10");

            text = "Pay $" + basicAmount;
            basicPlanButton.setText(text);

            text = "Pay $" + standardAmount;
            standardPlanButton.setText(text);

            text = "Pay $" + premiumAmount;
            premiumPlanButton.setText(text);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar up arrow closes this screen instead of navigating to a parent.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPaymentSuccess(String s) {
        // For Razorpay, s is the payment id returned by Checkout.
        Toast.makeText(this, "Payment successfully done! " + s, Toast.LENGTH_SHORT).show();
        // The server plan update starts only after Checkout reports success; the planName and
        // planNumber fields still hold the chosen plan.
        new SendUserData().execute(ServerConstants.USERS_DATA);

    }

    @Override
    public void onPaymentError(int i, String s) {
        try {
            Toast.makeText(this, "Payment error please try again", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e("OnPaymentError", "Exception in onPaymentError", e);
        }
    }

    /**
     * Expects keyId and orderId from GetOrderNumber and a numeric planAmount; any failure while
     * building options lands in the catch and shows a toast.
     */
    public void startPayment() {

        Checkout checkout = new Checkout();

        checkout.setKeyID(keyId);

        try {
            JSONObject options = new JSONObject();

            options.put("name", "WhatsPromotion");
            options.put("description", planName);

            options.put("order_id", orderId);

            options.put("image", ServerConstants.SERVER_LOGO);

            options.put("currency", currency);

            // amount in the smallest currency unit
            double amountInPS = Double.parseDouble( planAmount ) * 100;
            // Converts major units to minor units: "199" INR becomes 19900.0 paise and "4" USD
            // becomes 400.0 cents. A non-numeric amount throws NumberFormatException here.
            options.put("amount", amountInPS);

            JSONObject preFill = new JSONObject();
            // Prefills the checkout form from stored contact details; missing values are sent as
            // empty strings.
            preFill.put("email", prefs.getString(USER_EMAIL,""));
            preFill.put("contact", prefs.getString(USER_MOBILE,""));

            options.put("prefill", preFill);

            JSONObject theme = new JSONObject();
            theme.put("color", "#1171F3");

            options.put("theme", theme);

            // Opens the checkout screen; the result comes back asynchronously through the
            // PaymentResultListener methods.
            checkout.open(this, options);

        } catch (Exception e) {
            Toast.makeText(this, "Error in payment: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Posts the purchased plan to the server and, on a reply with one record, replaces the stored
     * session and permission values with the server's.
     */
    private class SendUserData extends AsyncTask<String, String, JSONObject> {

        public ProgressDialog pDialog;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // A modal, non-cancelable dialog blocks input until the reply or the error handler
            // dismisses it.
            pDialog = new ProgressDialog(PlansActivity.this);
            pDialog.setMessage(getResources().getString(R.string.please_wait));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        public JSONObject doInBackground(String... args) {
            JSONObject jobj = null;
            try {
                // args[0] is the endpoint URL passed to execute.
                String requestURL = args[0];
                MultipartUtility multipart = new MultipartUtility(requestURL, "UTF-8");
                multipart.addFormField("action", "update_plan");
                multipart.addFormField("api_key", MyFunctions.GetAPIKEY(getApplicationContext()));
                // TEAM_ID and USER_MOBILE are used both as form field names and as preference
                // keys, so those fields are posted as "team_id" and "user_mobile".
                multipart.addFormField(TEAM_ID, prefs.getString(TEAM_ID, ""));
                multipart.addFormField("user_email", prefs.getString(USER_EMAIL, ""));
                multipart.addFormField(USER_MOBILE, prefs.getString(USER_MOBILE, ""));
                multipart.addFormField("user_plan_name", planName);
                multipart.addFormField("plan_number", planNumber);
                multipart.addFormField("close", "close");
                Iterator<String> response = multipart.finish().iterator();
                String result = "";
                // keep the last line of the response
                while (response.hasNext()) {
                    result = response.next();
                }

                // An empty or non-JSON last line throws here and is handled by the catch below,
                // which makes the task return null.
                jobj = new JSONObject(result);
            } catch (Exception e) {
                Log.e("rht", "" + e);
                // Dialog and toast calls must run on the main thread, and this is the only place
                // the dialog closes on failure, because onPostExecute acts only on a non-null
                // result.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SendUserData.this.pDialog.dismiss();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.connection_error_message), Toast.LENGTH_LONG).show();
                    }
                });
            }
            return jobj;
        }

        @Override
        public void onPostExecute(JSONObject result) {

            // A null result means the failure was already reported from doInBackground.
            if (result != null) {
                pDialog.cancel();
                try {
                    Log.i("rht", "" + result);
                    // getBoolean throws when "response" is missing, which skips all updates
                    // through the empty catch.
                    responseOk = result.getBoolean("response");
                    result.getString("message");
                    if (responseOk){
                        JSONArray json = result.optJSONArray("data");
                        final int n = json.length();
                        // The session is rewritten only when the data array holds exactly one
                        // record; any other count leaves preferences unchanged and the screen
                        // open.
                        if (n == 1) {
                            for (int i = 0; i < n; ++i) {
                                final JSONObject obj = json.getJSONObject(i);
                                // Every value the server returns overwrites its stored key,
                                // including plan name and end date, which onCreate later shows.
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean(ACCOUNT_SESSION, true);
                                editor.putString(AUTH_SALT, obj.optString("id").toString());
                                editor.putString(USER_NAME, obj.optString("fullname").toString());
                                editor.putString(USER_CODE, obj.optString("ids").toString());
                                editor.putString(USER_LOGIN_COUNTER, obj.optString("login_counter").toString());
                                editor.putString(USER_BUSINESS_NAME, obj.optString("business_name").toString());
                                editor.putString(USER_BUSINESS_CATEGORY, obj.optString("business_category").toString());
                                editor.putString(USER_EMAIL, obj.optString("email").toString());
                                editor.putString(COUNTRY_CALLING_CODE, obj.optString("country_code").toString());
                                editor.putString(USER_MOBILE, obj.optString("mobile_number").toString());
                                editor.putString(USER_BUSINESS_ADDRESS, obj.optString("user_location").toString());
                                editor.putString(USER_PLAN_NAME, obj.optString("plan_name").toString());
                                editor.putString(USER_PLAN_END_DATE, obj.optString("expiration_date").toString());
                                editor.putString(STATUS, obj.optString("status").toString());
                                editor.putString(ACCESS_TOKEN, obj.optString("access_token").toString());
                                editor.putString(TEAM_ID, obj.optString("team_id").toString());
                                editor.putString(USER_PLAN_ID, obj.optString("plan_id").toString());

                                // permissions arrives as a JSON string inside the record and is
                                // parsed separately. Each permission is read by the same constant
                                // used as its preference key, so the server field names must match
                                // those key values.
                                JSONObject permission = new JSONObject(obj.optString("permissions").toString());
                                editor.putString(WHATSAPP_ENABLED, permission.optString(WHATSAPP_ENABLED).toString());
                                editor.putString(WHATSAPP_PROFILE, permission.optString(WHATSAPP_PROFILE).toString());
                                editor.putString(WHATSAPP_AUTORESPONDER, permission.optString(WHATSAPP_AUTORESPONDER).toString());
                                editor.putString(WHATSAPP_CHATBOT, permission.optString(WHATSAPP_CHATBOT).toString());
                                editor.putString(WHATSAPP_EXPORT_PARTICIPANTS, permission.optString(WHATSAPP_EXPORT_PARTICIPANTS).toString());
                                editor.putString(WHATSAPP_AUTORESPONDER_MEDIA, permission.optString(WHATSAPP_AUTORESPONDER_MEDIA).toString());
                                editor.putString(WHATSAPP_AUTORESPONDER_DELAY, permission.optString(WHATSAPP_AUTORESPONDER_DELAY).toString());
                                editor.putString(WHATSAPP_BULK_MEDIA, permission.optString(WHATSAPP_BULK_MEDIA).toString());
                                editor.putString(WHATSAPP_BULK_MAX_CONTACTS_GROUP, permission.optString(WHATSAPP_BULK_MAX_CONTACTS_GROUP).toString());
                                editor.putString(WHATSAPP_BULK_MAX_PHONE_NUMBERS, permission.optString(WHATSAPP_BULK_MAX_PHONE_NUMBERS).toString());
                                editor.putString(WHATSAPP_BUTTON_STATUS, permission.optString(WHATSAPP_BUTTON_STATUS).toString());
                                editor.putString(WHATSAPP_LIST_MESSAGE_STATUS, permission.optString(WHATSAPP_LIST_MESSAGE_STATUS).toString());
                                editor.putString(WHATSAPP_MESSAGE_PER_DAY, permission.optString(WHATSAPP_MESSAGE_PER_DAY).toString());
                                editor.putString(CAPTION_ENABLE, permission.optString(CAPTION_ENABLE).toString());
                                editor.putString(ACCOUNT_MANAGER_ENABLE, permission.optString(ACCOUNT_MANAGER_ENABLE).toString());
                                editor.putString(AM_WHATSAPP_PROFILES, permission.optString(AM_WHATSAPP_PROFILES).toString());
                                editor.putString(WHATSAPP_NUMBER_ACCOUNTS, permission.optString(WHATSAPP_NUMBER_ACCOUNTS).toString());
                                // commit writes synchronously, so MainScreen sees the new plan and
                                // permissions when it starts. If anything above throws, nothing
                                // from this record is written.
                                editor.commit();
                            }

                            Toast.makeText(PlansActivity.this, "Payment Successfully", Toast.LENGTH_LONG).show();

                            Intent i = new Intent(PlansActivity.this, MainScreen.class);
                            // Set the flag to clear any back activities
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Together with CLEAR_TOP, this starts MainScreen as the top of a
                            // cleared stack; finish then removes this screen as well.
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                            finish();

                        }
                    }

                } catch (Exception e) {
                }
            }

        }
    }
    /**
     * Asks the server to create a payment order for the chosen plan, then hands the returned order
     * id and key to startPayment.
     */
    private class GetOrderNumber extends AsyncTask<String, String, JSONObject> {

        public boolean orderResponseOk;
        public ProgressDialog pDialog;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(PlansActivity.this);
            pDialog.setMessage("Generating Order...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        public JSONObject doInBackground(String... args) {
            JSONObject jobj = null;
            try {
                String requestURL = args[0];
                MultipartUtility multipart = new MultipartUtility(requestURL, "UTF-8");
                multipart.addFormField("action", "generate_order");
                multipart.addFormField("api_key", MyFunctions.GetAPIKEY(getApplicationContext()));
                // The USER_CODE constant is both field name and preference key, so the user code
                // is posted as "user_code".
                multipart.addFormField(USER_CODE, prefs.getString(USER_CODE, ""));
                multipart.addFormField("product_name", planName);
                multipart.addFormField("product_code", planNumber);
                // The amount is sent in major units, for example "199", unlike the ×100 value
                // startPayment gives Checkout.
                multipart.addFormField("amount", "" + planAmount);
                multipart.addFormField("currency", currency);
                multipart.addFormField("close", "close");
                Iterator<String> response = multipart.finish().iterator();
                String result = "";
                // keep the last line of the response
                while (response.hasNext()) {
                    result = response.next();
                }

                jobj = new JSONObject(result);
                // The raw reply is logged at error level whether or not it succeeded.
                Log.e("rht", "" + result);
            } catch (Exception e) {
                Log.e("rht", "" + e);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GetOrderNumber.this.pDialog.dismiss();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.connection_error_message), Toast.LENGTH_LONG).show();
                    }
                });
            }
            return jobj;
        }

        @Override
        public void onPostExecute(JSONObject result) {

            if (result != null) {
                pDialog.cancel();
                try {

                    orderResponseOk = result.getBoolean("response");
                    result.getString("message");
                    // order_id and api_id must both be present; if either is missing, getString
                    // throws and no checkout opens.
                    if (orderResponseOk){
                         orderId = result.getString("order_id");
                         keyId = result.getString("api_id");
                        // onPostExecute runs on the main thread, so Checkout is opened from the UI
                        // thread with the fields just stored.
                        startPayment();
                    }
                } catch (Exception e) {
                }
            }

        }
    }

}
