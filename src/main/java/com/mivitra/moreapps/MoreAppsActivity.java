/*
 * Fetches a list of apps from a server and shows each one as a tappable row. onCreate sets up the
 * screen and starts GetApps. That task clears the list, shows a blocking dialog and posts a
 * multipart form on a background thread. It then parses the last response line as JSON. Back on
 * the UI thread, each entry in the "data" array goes to addData, which inflates a row, fills its
 * text views, loads the icon with Glide and opens the row's link on tap. usersLayout is shared
 * state that onCreate must assign before the task runs, because onPreExecute and addData both use
 * it.
 */
package com.mivitra.moreapps;

import com.mivitra.Server_Configuration.ServerConstants;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.mivitra.Server_Configuration.MultipartUtility;
import com.mivitra.util.MyFunctions;
import com.mivitra.whatspromotion.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoreAppsActivity extends AppCompatActivity {
    public SharedPreferences preferences;
    public boolean responseOk;
    public ProgressDialog pDialog;
    public LinearLayout usersLayout;
    /**
     * Builds one row per JSON object; every field is read with optString, so a missing key leaves
     * that text blank instead of throwing.
     */
    public void addData(JSONObject item){
        final LayoutInflater inflater = getLayoutInflater();
        final LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.custom_product_list, null);
        TextView productCodeTV = (TextView) linearLayout.findViewById(R.id.productCodeTV);
        final TextView productNameTV = (TextView)linearLayout.findViewById(R.id.productNameTV);
        final TextView descriptionTV = (TextView) linearLayout.findViewById(R.id.descTV);
        final TextView amountTV = (TextView) linearLayout.findViewById(R.id.amountTV);
        final ImageView productIM = (ImageView) linearLayout.findViewById(R.id.productIM);

        // The icon loads asynchronously at full size and is set only when ready, so the row
        // appears first without an image; onLoadCleared does nothing, so the ImageView keeps
        // whatever bitmap it last got.
        Glide.with(this).asBitmap().load(item.optString("app_icon_link")).into(new CustomTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                productIM.setImageBitmap(resource);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {

            }
        });

        productCodeTV.setText(item.optString("app_id"));
        productNameTV.setText(item.optString("app_name"));
        descriptionTV.setText(item.optString("app_desc"));
        // The app link is stored in amountTV, and the click handler reads it back from this view,
        // so whatever text is set here is what gets opened.
        amountTV.setText(item.optString("app_link"));


        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A generic view intent on the parsed link lets the system choose the handler,
                // such as a browser or store app; a link that no app handles gets a toast.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(amountTV.getText().toString())));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), "No app found to open this link", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Rows are appended in call order, so the display order follows the server's array order.
        usersLayout.addView(linearLayout);

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_list);
        // Show the Up button in the toolbar
        try{
            // getSupportActionBar can return null when the theme has no action bar; the catch lets
            // onCreate continue without an Up button.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        catch (NullPointerException e){
            Log.e("SearchActivity Toolbar","You have got a NULL POINTER EXCEPTION");
        }
        // This preference file supplies the user_code sent with the request.
        preferences = getSharedPreferences("TuitionClassManagementSystem", Context.MODE_PRIVATE);
        pDialog = new ProgressDialog(MoreAppsActivity.this);
        // Set progressdialog Message
        pDialog.setMessage(getResources().getString(R.string.please_wait));
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        setTitle("More Apps");
        // Must be assigned before the task starts, since onPreExecute clears this layout.
        usersLayout = (LinearLayout)findViewById(R.id.usersLinearLayout);
        // The request runs on every creation of the activity, so a recreated activity clears and
        // reloads the list.
        new GetApps().execute(ServerConstants.MORE_APPS);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater();

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id)
        {
            // The Up button simply finishes this activity.
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * This task's own pDialog is the one shown and dismissed; it is separate from the activity's
     * field of the same name.
     */
    private class GetApps extends AsyncTask<String, String, JSONObject> {
        public ProgressDialog pDialog;
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Clearing first keeps repeated runs from duplicating rows.
            usersLayout.removeAllViews();
            // Showing progress dialog
            pDialog = new ProgressDialog(MoreAppsActivity.this);
            pDialog.setMessage(getResources().getString(R.string.please_wait));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        public JSONObject doInBackground(String... params) {
            String charset = "UTF-8";
            JSONObject result = null;
            try {
                MultipartUtility multipart = new MultipartUtility(params[0], charset);
                multipart.addFormField("action", "get_apps");
                multipart.addFormField("api_key", MyFunctions.GetAPIKEY(MoreAppsActivity.this));

                multipart.addFormField("user_code", preferences.getString("user_code", ""));
                multipart.addFormField("close", "close");

                String response_string = "";
                // finish sends the form and returns the response as a list of lines.
                List< String> response = multipart.finish(); // response from server.
                // Only the last line survives the loop: for lines ["header", "{...}"] the string
                // ends as "{...}", which is then parsed.
                for (String line : response) {

                    response_string = line;
                }
                result = new JSONObject(response_string);
                Log.e("rht",""+response_string);
            } catch (Exception e) {
                Log.e("rht",""+e);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pDialog.dismiss();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.connection_error_message), Toast.LENGTH_LONG).show();
                    }
                });

            }
            return result;
        }

        @Override
        public void onPostExecute(JSONObject result) {
            // A null result means the error path already dismissed the dialog, so nothing else
            // happens here.
            if (result != null) {
                pDialog.cancel();
                try {
                    // Both "response" and "message" must be present; a missing key throws into the
                    // empty catch and no rows are added, and the message value itself is not used.
                    responseOk = result.getBoolean("response");
                    result.getString("message");
                    if (responseOk) {
                        // optJSONArray returns null when "data" is absent, and length then throws
                        // into the same catch; otherwise each element goes to addData in order, so
                        // a three-element array yields three rows.
                        JSONArray dataArray = result.optJSONArray("data");
                        int l = dataArray.length();
                        for (int i = 0; i < l; i++) {
                            JSONObject object = dataArray.getJSONObject(i);
                            addData(object);
                        }
                    }


                } catch (Exception e) {
                }

            }
        }
    }

}
