/*
 * Lets the user edit the profile held in shared preferences and saves it to the server. onCreate
 * fills the form from stored values. SaveButton validates the fields and copies them into instance
 * fields, and SendUserData posts those fields as a multipart form on a background thread. When the
 * server reports success, the returned user record replaces the stored profile and plan data, and
 * the screen closes with RESULT_OK.
 */
package com.mivitra.whatspromotion;

import com.mivitra.Server_Configuration.ServerConstants;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.hbb20.CountryCodePicker;
import com.mivitra.Server_Configuration.MultipartUtility;
import com.mivitra.util.MyFunctions;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.mivitra.util.AppUtils;

public class EditAccountActivity extends AppCompatActivity {

    /**
     * Set from the server's "response" flag in onPostExecute; only a true value leads to storing
     * data and closing the screen.
     */
    public boolean updateSucceeded;
    public SharedPreferences preferences;

    public ProgressDialog pDialog;

    public TextInputEditText usernameEditText,businessEditText,brandEditText,mobileEditText;

    /**
     * Snapshot of the form taken in SaveButton on the UI thread; doInBackground reads these
     * instead of touching the views.
     */
    public String userName,userEmail,mobileNumber,businessName,businessCategory,countryCode;

    //storage permissions
    public static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public CountryCodePicker countryCodePicker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_account);
        setTitle("Edit Profile");

        try {
            // When the activity has no action bar this call throws on null, and the catch only
            // logs it, so the screen still opens without an up arrow.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            Log.e("SearchActivity Toolbar", "You have got a NULL POINTER EXCEPTION");
        }

        preferences = getSharedPreferences("TuitionClassManagementSystem",MODE_PRIVATE);

        pDialog = new ProgressDialog(EditAccountActivity.this);
        pDialog.setMessage(getResources().getString(R.string.please_wait));
        pDialog.setIndeterminate(false);

        usernameEditText = (TextInputEditText)findViewById(R.id.username_edit_text);
        businessEditText = (TextInputEditText)findViewById(R.id.business_edit_text);
        brandEditText = (TextInputEditText)findViewById(R.id.brand_edit_text);
        mobileEditText = (TextInputEditText)findViewById(R.id.mobile_edit_text);

        //get sharedprefs data
        businessEditText.setText(preferences.getString("user_business_name",""));
        // The brand field holds the business category; SaveButton sends it as
        // user_business_category.
        brandEditText.setText(preferences.getString("business_category",""));
        usernameEditText.setText(preferences.getString("user_name",""));
        mobileEditText.setText(preferences.getString("user_mobile",""));

        countryCodePicker = (CountryCodePicker)findViewById(R.id.ccp);
        countryCodePicker.setFullNumber(preferences.getString("country_calling_code","") + preferences.getString("user_mobile",""));
    }

    /**
     * Checks fields top to bottom and stops at the first failure, marking that field with an error
     * and focusing it; nothing is sent until all pass. The mobile check only counts characters, so
     * "1234" is rejected and "12345" passes whatever its content.
     */
    public void SaveButton(View view) {

        if (AppUtils.textEquals(usernameEditText, "")) {
            usernameEditText.setError("Please Enter Name");
            usernameEditText.requestFocus();
        } else if (AppUtils.textEquals(businessEditText, "")) {
            businessEditText.setError("Please Enter Here");
            businessEditText.requestFocus();
        } else if (AppUtils.textEquals(brandEditText, "")) {
            brandEditText.setError("Please Enter Here");
            brandEditText.requestFocus();
        } else if (mobileEditText.getText().length() < 5) {
            mobileEditText.setError("Please Enter Mobile Number");
            mobileEditText.requestFocus();
        } else {
            userName = usernameEditText.getText().toString();
            mobileNumber = mobileEditText.getText().toString();
            businessName = businessEditText.getText().toString();
            // Email is not editable on this form; the stored value is sent back as is.
            userEmail = preferences.getString("use_mail","");
            businessCategory = brandEditText.getText().toString();
            // Includes the leading plus sign from the picker, unlike the mobile number, which is
            // sent as typed.
            countryCode = countryCodePicker.getSelectedCountryCodeWithPlus();

            SendUserData sendUserData = new SendUserData();
            // The single URL becomes myUrl[0] in doInBackground.
            sendUserData.execute(ServerConstants.USERS_DATA);
        }
    }

    /**
     * Runs the update request. onPreExecute and onPostExecute run on the UI thread around
     * doInBackground, which does the network call. Its own progress dialog shadows the activity's
     * pDialog field, so only this one is shown and dismissed.
     */
    private class SendUserData extends AsyncTask<String, String, JSONObject> {

        public ProgressDialog pDialog;
        @Override
        public void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(EditAccountActivity.this);
            pDialog.setMessage(getResources().getString(R.string.please_wait));
            pDialog.setIndeterminate(false);
            // Non-cancelable, so back does not close it while the request runs; it is closed
            // either in the error path of doInBackground or in onPostExecute.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        public JSONObject doInBackground(String... myUrl) {
            JSONObject reply = null;

            try{
                MultipartUtility multipart = new MultipartUtility(myUrl[0], "UTF-8");

                // The action field selects the update operation on the server; user_location is
                // always sent empty from this form.
                multipart.addFormField("action", "update_user");
                multipart.addFormField("api_key", MyFunctions.GetAPIKEY(getApplicationContext()));
                multipart.addFormField("user_name", userName);
                multipart.addFormField("user_email", userEmail);
                multipart.addFormField("user_business_category", businessCategory);
                multipart.addFormField("user_business_name", businessName);
                multipart.addFormField("user_country_code", countryCode);
                multipart.addFormField("user_mobile", mobileNumber);
                multipart.addFormField("user_location", "");
                multipart.addFormField("close", "close");

                // the last response line holds the JSON
                List<String> response = multipart.finish();
                String result = "";
                for (String line : response) {
                    result = line;
                }

                reply = new JSONObject(result);

                Log.e("rht",""+result);

            }catch (Exception e){
                Log.e("rht",""+e);
                // Any failure, network or parsing, returns null. The dialog dismissal and toast
                // are posted to the UI thread because this method runs in the background.
                EditAccountActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        pDialog.dismiss();
                        Toast.makeText(getApplicationContext(),getResources().getString(R.string.connection_error_message),Toast.LENGTH_LONG).show();
                    }
                });
            }

            return reply;

        }

        @Override
        public void onPostExecute(JSONObject result) {
            // A null result means doInBackground already dismissed the dialog and showed the
            // error, so nothing more happens here.
            if(result != null){
                // dismiss the dialog
                pDialog.cancel();

                //json data
                try {

                    // getBoolean and getString throw when their keys are missing, which skips to
                    // the catch below with the dialog already closed. When response is false
                    // nothing else runs, so the form stays open with no message.
                    updateSucceeded = result.getBoolean("response");
                    String message = result.getString("message");

                    if(updateSucceeded){

                        //store returned user data
                        JSONArray usersData = result.optJSONArray("data");
                        int len = usersData.length();
                        for(int i=0;i<len;i++){
                            JSONObject object = usersData.getJSONObject(i);

                            // Each element gets its own editor and commit, so with several
                            // elements the last one's values win.
                            SharedPreferences.Editor editor = preferences.edit();

                            // Edit user details in sharedPreferences
                            editor.putBoolean("account_session", true);
                            editor.putString("user_id",object.optString("id").toString());
                            editor.putString("user_name",object.optString("fullname").toString());
                            editor.putString("user_code",object.optString("ids").toString());
                            editor.putString("user_login_counter",object.optString("login_counter").toString());
                            editor.putString("user_business_name",object.optString("business_name").toString());
                            editor.putString("business_category",object.optString("business_category").toString());
                            editor.putString("use_mail",object.optString("email").toString());
                            editor.putString("country_calling_code",object.optString("country_code").toString());
                            editor.putString("user_mobile",object.optString("mobile_number").toString());
                            editor.putString("user_business_address",object.optString("user_location").toString());

                            editor.putString("user_plan_name",object.optString("plan_name").toString());
                            // BaseActivity.checkSubscription parses this value as yyyy-MM-dd on
                            // every resume, so the format of expiration_date decides whether later
                            // screens show the expiry dialog.
                            editor.putString("user_plan_end_date",object.optString("expiration_date").toString());

                            editor.putString("user_status",object.optString("status").toString());
                            editor.putString("access_token",object.optString("access_token").toString());
                            editor.putString("team_id",object.optString("team_id").toString());
                            editor.putString("user_plan_id",object.optString("plan_id").toString());

                            //store plan data in sharedPreferences
                            JSONObject jsonObject = new JSONObject(object.optString("permissions").toString());
                            editor.putString("whatsapp_enable",jsonObject.optString("whatsapp_enable").toString());
                            editor.putString("whatsapp_profile",jsonObject.optString("whatsapp_profile").toString());
                            editor.putString("whatsapp_autoresponder",jsonObject.optString("whatsapp_autoresponder").toString());
                            editor.putString("whatsapp_chatbot",jsonObject.optString("whatsapp_chatbot").toString());
                            editor.putString("whatsapp_export_participants",jsonObject.optString("whatsapp_export_participants").toString());
                            editor.putString("whatsapp_autoresponder_media",jsonObject.optString("whatsapp_autoresponder_media").toString());
                            editor.putString("whatsapp_autoresponder_delay",jsonObject.optString("whatsapp_autoresponder_delay").toString());
                            editor.putString("whatsapp_bulk_media",jsonObject.optString("whatsapp_bulk_media").toString());
                            editor.putString("whatsapp_bulk_max_contact_group",jsonObject.optString("whatsapp_bulk_max_contact_group").toString());
                            editor.putString("whatsapp_bulk_max_phone_numbers",jsonObject.optString("whatsapp_bulk_max_phone_numbers").toString());
                            editor.putString("whatsapp_button_status",jsonObject.optString("whatsapp_button_status").toString());
                            editor.putString("whatsapp_list_message_status",jsonObject.optString("whatsapp_list_message_status").toString());
                            editor.putString("whatsapp_message_per_day",jsonObject.optString("whatsapp_message_per_day").toString());
                            editor.putString("caption_enable",jsonObject.optString("caption_enable").toString());
                            editor.putString("account_manager_enable",jsonObject.optString("account_manager_enable").toString());
                            editor.putString("am_whatsapp_profiles",jsonObject.optString("am_whatsapp_profiles").toString());
                            editor.putString("number_accounts",jsonObject.optString("number_accounts").toString());

                            // commit writes synchronously, so the new values are stored before
                            // finish() returns control to the caller.
                            editor.commit();
                        }

                        Toast.makeText(EditAccountActivity.this,"Updated Successfully",Toast.LENGTH_LONG).show();

                        //if data updated successfully , finish current activity and get back to previous
                        Intent intent = getIntent();//get earlier intent
                        // Returns the intent that started this screen as the result data, so a
                        // caller that started it for a result receives RESULT_OK.
                        setResult(RESULT_OK, intent);
                        finish();
                    }


                } catch (Exception e) {

                }

            }

        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar up arrow arrives as android.R.id.home and simply closes this screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                EditAccountActivity.this.finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
