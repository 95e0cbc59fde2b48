/*
 * Signs a user in through their choice of Google account. onCreate loads preferences, links the
 * policy text to a web page and asks for any missing storage and phone-state permissions.
 * sendOTPButton opens the account picker under request code 1001, and onActivityResult takes the
 * chosen account name as the email and calls Request. Request posts a login_user action with that
 * email. If exactly one record comes back, it is copied into the shared preferences, including the
 * nested permissions object, with account_session set to true, then MainScreen opens and this
 * task's activities finish. Any other record count sends the user to EditAccountActivity with the
 * email.
 */
package com.mivitra.whatspromotion;

import com.mivitra.Server_Configuration.ServerConstants;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.AccountPicker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.mivitra.util.AppUtils;

public class LoginActivity extends AppCompatActivity {
		/**
		 * Uses the same file name as the other screens, which read the keys written here after
		 * login.
		 */
		public SharedPreferences	prefs;
		public Context				context;
		/**
		 * Checked one by one in checkPermissions; only the ones not yet granted are requested.
		 */
		public String[]			requiredPermissions	= new String[]
						{
				        
				        Manifest.permission.WRITE_EXTERNAL_STORAGE,
				        Manifest.permission.READ_EXTERNAL_STORAGE,
				        Manifest.permission.READ_PHONE_STATE };
		public ProgressDialog		pDialog;
		/**
		 * Shown while the login request runs and dismissed in both the success and the error
		 * callback.
		 */
		public ProgressDialog		mProgress;
		/**
		 * Empty until the picker returns. Request sends it as user_email and, for a new account,
		 * stores it and passes it on, so Request must run only after this field is set.
		 */
		public String				accountEmail		= "";


		@Override
		public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.activity_login);
				prefs = getSharedPreferences("TuitionClassManagementSystem", MODE_PRIVATE);
				mProgress = new ProgressDialog(this);
				mProgress.setTitle("Loading");
				mProgress.setMessage(getResources().getString(R.string.please_wait));
				TextView t = findViewById(R.id.policy);
				t.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
								// The policy text opens the privacy page in whatever app handles
								// web links.
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://service-portal.example/privacy-policy.html"));
								startActivity(browserIntent);
								
						}
				});
				context = this;
				// Runs on every creation; its return value is not used, and the system prompts
				// only for permissions that are still missing.
				checkPermissions();
				
		}
		
		public void sendOTPButton(View v) {
				// Offers only accounts of the com.google and legacy IMAP types. The false argument
				// means the picker is not forced to prompt every time, so it may return a single
				// matching account without asking.
				Intent intent = AccountPicker.newChooseAccountIntent(null, null,
				                                                     new String[]
								                                                     {
										                                                     "com.google",
										                                                     "com.google.android.legacyimap" },
				                                                     false, null, null, null, null);
				
				// Request code 1001 must match the check in onActivityResult, or the chosen
				// account is ignored.
				startActivityForResult(intent, 1001);
				
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
				super.onActivityResult(requestCode, resultCode, data);
				// Results for any other request code are passed to super and otherwise ignored.
				if (requestCode == 1001) {
						if (resultCode == RESULT_OK) {
								System.out.println(data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
								System.out.println(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
								// For these account types the account name is the email address,
								// which is why it is used as the login email.
								accountEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
								Request();
						} else if (resultCode == RESULT_CANCELED) {
								// If the user backs out of the picker, only a toast is shown and
								// no login request is sent.
								Toast.makeText(this, "CANCELLED", Toast.LENGTH_LONG).show();
						}
				}
		}
		
		public void Request() {
				
				mProgress.show();
				
				// Instantiate the RequestQueue.
				RequestQueue queue = Volley.newRequestQueue(LoginActivity.this);
				String url = ServerConstants.USERS_DATA;
				
				// Request a string response from the provided URL.
				StringRequest stringRequest = new StringRequest(
						Request.Method.POST,
						url,
						new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {
										mProgress.dismiss();
										try {
												JSONObject jsnResponse = new JSONObject(response);
												
												boolean responseCode = jsnResponse.getBoolean("response");
												String message = jsnResponse.getString("message");
												// If the server flag is false, its message is shown
												// as a toast and nothing is stored.
												if (responseCode) {
														
														JSONArray data = jsnResponse.optJSONArray("data");
														
														int dataCount = data.length();
														// Exactly one record means an existing account. Zero
														// or several records fall to the else branch and are
														// treated as an account that still needs setting up.
														if (dataCount == 1) {
																for (int c = 0; c < dataCount; c++) {
																		
																		
																		JSONObject jsonObjectTop = data.getJSONObject(c);
																		// All values go into one editor and are saved
																		// together by the commit below; optString gives an
																		// empty string for any field the server leaves out.
																		SharedPreferences.Editor edit = prefs.edit();
																		edit.putBoolean("account_session", true);
																		edit.putString("user_id", jsonObjectTop.optString("id").toString());
																		edit.putString("user_name", jsonObjectTop.optString("fullname").toString());
																		edit.putString("user_code", jsonObjectTop.optString("ids").toString());
																		edit.putString("user_login_counter", jsonObjectTop.optString("login_counter").toString());
																		edit.putString("user_business_name", jsonObjectTop.optString("business_name").toString());
																		edit.putString("business_category", jsonObjectTop.optString("business_category").toString());
																		// The key use_mail is the one FullDetailsActivity
																		// reads for both the email and the help message.
																		edit.putString("use_mail", jsonObjectTop.optString("email").toString());
																		edit.putString("country_calling_code", jsonObjectTop.optString("country_code").toString());
																		edit.putString("user_mobile", jsonObjectTop.optString("mobile_number").toString());
																		edit.putString("user_business_address", jsonObjectTop.optString("user_location").toString());
																		edit.putString("user_plan_name", jsonObjectTop.optString("plan_name").toString());
																		edit.putString("user_plan_end_date", jsonObjectTop.optString("expiration_date").toString());
																		edit.putString("user_status", jsonObjectTop.optString("status").toString());
																		edit.putString("access_token", jsonObjectTop.optString("access_token").toString());
																		// team_id is sent later as a parameter of the stats
																		// request in FullDetailsActivity.
																		edit.putString("team_id", jsonObjectTop.optString("team_id").toString());
																		edit.putString("user_plan_id", jsonObjectTop.optString("plan_id").toString());
																		
																		// The permissions field is read as text and parsed
																		// again, so it can be a nested object or a JSON
																		// string. If it is absent or not JSON, the
																		// constructor throws JSONException, the commit below
																		// is skipped and the connection-error toast appears.
																		JSONObject jsnPermission = new JSONObject(jsonObjectTop.optString("permissions").toString());
																		edit.putString("whatsapp_enable", jsnPermission.optString("whatsapp_enable").toString());
																		edit.putString("whatsapp_profile", jsnPermission.optString("whatsapp_profile").toString());
																		edit.putString("whatsapp_autoresponder", jsnPermission.optString("whatsapp_autoresponder").toString());
																		edit.putString("whatsapp_chatbot", jsnPermission.optString("whatsapp_chatbot").toString());
																		edit.putString("whatsapp_export_participants", jsnPermission.optString("whatsapp_export_participants").toString());
																		edit.putString("whatsapp_autoresponder_media", jsnPermission.optString("whatsapp_autoresponder_media").toString());
																		edit.putString("whatsapp_autoresponder_delay", jsnPermission.optString("whatsapp_autoresponder_delay").toString());
																		edit.putString("whatsapp_bulk_media", jsnPermission.optString("whatsapp_bulk_media").toString());
																		edit.putString("whatsapp_bulk_max_contact_group", jsnPermission.optString("whatsapp_bulk_max_contact_group").toString());
																		edit.putString("whatsapp_bulk_max_phone_numbers", jsnPermission.optString("whatsapp_bulk_max_phone_numbers").toString());
																		edit.putString("whatsapp_button_status", jsnPermission.optString("whatsapp_button_status").toString());
																		edit.putString("whatsapp_list_message_status", jsnPermission.optString("whatsapp_list_message_status").toString());
																		edit.putString("whatsapp_message_per_day", jsnPermission.optString("whatsapp_message_per_day").toString());
																		edit.putString("caption_enable", jsnPermission.optString("caption_enable").toString());
																		
																		edit.putString("account_manager_enable", jsnPermission.optString("account_manager_enable").toString());
																		edit.putString("am_whatsapp_profiles", jsnPermission.optString("am_whatsapp_profiles").toString());
																		edit.putString("number_accounts", jsnPermission.optString("number_accounts").toString());
																		
																		
																		// commit writes synchronously, so MainScreen and
																		// later launches see account_session set to true.
																		edit.commit();
																		// Intent to Launch Home Page
																		Intent i = new Intent(LoginActivity.this, MainScreen.class);
																		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
																		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
																		startActivity(i);
																		// finishAffinity closes this activity and the ones
																		// below it in the task that share its affinity, so
																		// Back from MainScreen does not return to the login
																		// screen.
																		ActivityCompat.finishAffinity(LoginActivity.this);
																}
														} else {
																// New-account path: only the email is saved and
																// account_session is left unchanged. The email also
																// travels as the EMAIL_ID extra, and this screen
																// stays in the back stack.
																SharedPreferences.Editor edit = prefs.edit();
																edit.putString("use_mail", accountEmail);
																edit.commit();
																Intent i = new Intent(LoginActivity.this, EditAccountActivity.class);
																i.putExtra("EMAIL_ID", accountEmail);
																startActivity(i);
														}
														
														
												} else {
														Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
												}
												
												
										} catch (JSONException e) {
												e.printStackTrace();
												// Reached when the reply is not valid JSON or a
												// required key is missing; the user sees a generic
												// connection-error toast.
												Toast.makeText(LoginActivity.this, getResources().getString(R.string.connection_error_message), Toast.LENGTH_LONG).show();
										}
								}
						}, error -> {
						
						mProgress.dismiss();
						
						// Network or HTTP failures show a dialog that cannot be cancelled, and its
						// OK button closes the login screen.
						AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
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
								return com.mivitra.util.HeaderUtil.getHeaders();
						}
						
						@Override
						public Map<String, String> getParams() {
								// The form body is action=login_user, the API key under api_key,
								// the chosen email as user_email and close=close.
								Map<String, String> params = AppUtils.mapOf("action", "login_user");
								AppUtils.putApiKey(LoginActivity.this, params, "api_key");
								params.put("user_email", accountEmail);
								params.put("close", "close");
								return params;
						}
				};
				
				// Add the request to the RequestQueue.
				queue.add(stringRequest);
		}
		
		/**
		 * This Function is to check if certain
		 * permissions are granted to a specific activity
		 *
		 * @return true is all permissions are granted
		 * also for version < M
		 * return false if permissions are denied
		 */
		@TargetApi(Build.VERSION_CODES.M)
		private boolean checkPermissions() {
				int result;
				// Collects only the permissions not yet granted, so the system dialog lists just
				// those; for example, if storage is granted but READ_PHONE_STATE is not, only
				// READ_PHONE_STATE is requested.
				List<String> listPermissionsNeeded = new ArrayList<>();
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						for (String p : requiredPermissions) {
								result = ContextCompat.checkSelfPermission(getApplicationContext(), p);
								if (result != PackageManager.PERMISSION_GRANTED) {
										listPermissionsNeeded.add(p);
								}
						}
						if (!listPermissionsNeeded.isEmpty()) {
								// Request code 100. Returning false here means a prompt was shown,
								// not that the user refused; the user's answer arrives later
								// through the system callback.
								ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 100);
								return false;
						}
				} else {
						// Below Android M, permissions are granted at install time, so there is
						// nothing to ask for.
						return true;
				}
				return true;
		}
		
		
}
