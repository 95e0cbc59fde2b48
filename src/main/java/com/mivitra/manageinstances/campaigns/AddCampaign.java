/*
 * Builds the screen that schedules a message campaign. Each time the screen resumes, it loads the
 * team's templates and contact groups from the server into two spinners. The user then picks a
 * date, a time and a delay range, and either writes a text message (optionally with an image) or
 * chooses a template. The spinner listeners copy the chosen ids into shared fields that the submit
 * request reads in getParams. An attached image goes through a chooser, then a crop activity, then
 * an upload to Firebase Storage whose download URL lands in mediaUrl; SaveButton validates the
 * form before CampaignRequest posts it.
 */
package com.mivitra.manageinstances.campaigns;

import com.mivitra.Server_Configuration.ServerConstants;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.mivitra.groups.GroupList;
import com.mivitra.templates.AddButtonTemplate;
import com.mivitra.util.HeaderUtil;
import com.mivitra.util.MyFunctions;
import com.mivitra.whatspromotion.R;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.mivitra.util.AppUtils;

public class AddCampaign  extends AppCompatActivity {

    public TextInputEditText nameEditText;
    public TextInputEditText dateEditText;
    public TextInputEditText timeEditText;
    public TextInputEditText minimumTimeEditText;
    public TextInputEditText maximumTimeEditText;
    public TextInputEditText messageEditText;
    public RadioGroup messageTypeGroup;
    public ImageView attachImageButton;

    public SharedPreferences sharedPreferences;
    public ProgressDialog mProgress;

    public Calendar calendar;
    public Spinner groupSpinner;
    public Spinner buttonsSpinner;
    /**
     * Parallel lists filled by Request: the entry at index i of each list describes the same
     * template, and i is also the template spinner's position.
     */
    public List<String> templateIds = new ArrayList<>();
    public List<String> templateNames = new ArrayList<>();
    /**
     * Parallel lists for groups, indexed by group spinner position; groupCounts holds each group's
     * "count" field as the server sent it.
     */
    public List<String> groupIds = new ArrayList<>();
    public List<String> groupNames = new ArrayList<>();
    public List<String> groupCounts = new ArrayList<>();

    /**
     * "0" means no template or group has been chosen yet; messageType is "1" for text and "2" for
     * template, as set by the radio listener and sent as "cate".
     */
    public String templateId="0", groupId="0",groupCount="0", messageType="1";
    /**
     * Empty means no attachment; the upload callback fills it and the remove button clears it.
     */
    public String mediaUrl="";
    /**
     * date is kept as yyyy-MM-dd and time as HH:mm on a 24-hour clock; getParams joins them into
     * post_time.
     */
    public String date="", time="";
    /**
     * month is stored 1-based here, unlike Calendar's 0-based month.
     */
    public int year=0, month=0, day=0;
    public TimePickerDialog timePickerDialog;
    public LinearLayout attachmentLayout;

    public String accountId = "";

    public LinearLayout textLayout, buttonLayout;
    public StorageReference mStorageRef;
    public ImageView removeAttachmentView;
    /**
     * Includes the leading dot; getNameFromURI overwrites it from the uploaded file's name.
     */
    public String fileExtension = ".png";

    /**
     * Delay bounds in seconds; SaveButton replaces these defaults with the values parsed from the
     * form before each send.
     */
    public int minDelay = 60;
    public int maxDelay = 300;
    public static final int SELECT_PICTURES = 201;
    public static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Request code for the storage permission prompt in TakePicture.
     */
    public static final int REQUEST_EXTERNAL_STORAGE = 2;

    /**
     * Remembered positions, so the reload done in every onResume can restore the user's choice
     * after the lists are rebuilt.
     */
    public int selectedGroupIndex = 0;
    public int selectedTemplateIndex = 0;
    public static int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5469;

    /**
     * Opens the template editor; when it closes, onResume reloads the lists so a new template
     * appears in the spinner.
     */
    public void AddButton(View view)
    {
        startActivity(new Intent(AddCampaign.this, AddButtonTemplate.class));
    }

    /**
     * Opens the group list; groups added there show up through the same reload in onResume.
     */
    public void AddGroup(View view)
    {
        startActivity(new Intent(AddCampaign.this, GroupList.class));
    }
    /**
     * Posts the filled form as a new campaign. mProgress stays visible until one of the callbacks
     * dismisses it, and SaveButton uses that to ignore repeat taps.
     */
    public void CampaignRequest() {
        mProgress.show();

        StringRequest postRequest = new StringRequest(Request.Method.POST, ServerConstants.CAMPAIGNS_DATA,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("RESPONSE",response);
                        JSONObject jsonObject  = null;

                        try {
                            // The reply must hold a boolean "response" and a string "message"; if
                            // either key is missing or the body is not JSON, the catch block shows
                            // the connection error instead.
                            jsonObject = new JSONObject(response);
                            boolean success = jsonObject.getBoolean("response");
                            String message = jsonObject.getString("message");

                            // a refusal shows the server's message and keeps the form
                            Toast.makeText(getApplicationContext(),success ? "Action Successfully Executed" : message,Toast.LENGTH_SHORT).show();
                            mProgress.dismiss();
                            // Only success closes the screen; on failure the user can edit and
                            // resend.
                            if (success) {
                                finish();
                            }

                        } catch (JSONException e) {

                            e.printStackTrace();
                            mProgress.dismiss();
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.connection_error_message), Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        mProgress.dismiss();

                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AddCampaign.this);
                        dialogBuilder.setCancelable(false);
                        dialogBuilder.setTitle(getString(R.string.no_internet_title));
                        dialogBuilder.setMessage(getString(R.string.no_internet_message));
                        dialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                                dialog.dismiss();
                            }
                        });

                        AlertDialog alertDialog = dialogBuilder.create();
                        alertDialog.show();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {


                return HeaderUtil.getHeaders();
            }
            @Override
            public Map<String, String> getParams() {

                String caption = messageEditText.getText().toString();
                // When the stored plan name contains "Trial", or no plan name is stored (the
                // default is "Trial"), a line with the stored app link is appended to the caption.
                if(sharedPreferences.getString("user_plan_name","Trial").contains("Trial"))
                    caption = caption + "\nSent Via " + sharedPreferences.getString("app_link","https://service.example");

                Map<String, String>  params = new HashMap();
                params.put("action","insert_campaign");
                AppUtils.putApiKey(AddCampaign.this, params, "api_key");
                params.put("user_code",sharedPreferences.getString("user_code", ""));
                params.put("team_id",sharedPreferences.getString("team_id", ""));
                // Sends the device's time zone ID so the server can interpret post_time, which
                // carries no offset.
                params.put("time_zone",TimeZone.getDefault().getID());
                params.put("account_id",accountId);
                params.put("name", nameEditText.getText().toString());
                params.put("group_id", groupId);
                params.put("group_count", groupCount);
                // Seconds are fixed at 45; for example, a date of yyyy-MM-dd and a time of "09:30"
                // give "yyyy-MM-dd 09:30:45".
                params.put("post_time", date + " " + time + ":45");
                params.put("min_delay",minDelay+"");
                params.put("max_delay",maxDelay+"");
                params.put("cate", messageType);
                params.put("template", templateId);
                // The caption is sent in both message types, so text typed before switching to a
                // template still goes out.
                params.put("caption", caption);
                // An empty string when no image is attached or it was removed.
                params.put("media", mediaUrl);
                params.put("file_extension",fileExtension);

                params.put("status", "0");
                params.put("close","close");
                return params;
            }

        };


        RequestQueue queue = Volley.newRequestQueue(this);
        queue.add(postRequest);

    }

    /**
     * Loads templates and groups for the team in one call and rebuilds both spinners. It runs on
     * every onResume.
     */
    public void Request() {
        mProgress.show();

        StringRequest postRequest = new StringRequest(Request.Method.POST, ServerConstants.TEMPLATES_DATA,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Clearing first keeps repeated loads from appending duplicates to the
                        // parallel lists.
                        templateIds.clear();
                        templateNames.clear();
                        groupIds.clear();
                        groupNames.clear();
                        groupCounts.clear();
                        Log.i("RESPONSE",response);
                        JSONObject jsonObject  = null;

                        try {
                            jsonObject = new JSONObject(response);
                            boolean success = jsonObject.getBoolean("response");
                            String message = jsonObject.getString("message");

                            if(success) {
                                // Each element of "data" contributes its id and name, at the same
                                // index in both template lists.
                                JSONArray jsonArray = jsonObject.optJSONArray("data");
                                int i = 0;
                                int count = jsonArray.length();
                                while (i < count) {

                                    JSONObject template = jsonArray.getJSONObject(i);

                                    String id = template.optString("id");
                                    String name = template.optString("name");
                                    String countString = template.optString("count");

                                    templateIds.add(id);
                                    templateNames.add(name);

                                    i++;
                                }
                                // The adapter is built over templateNames, so the spinner position
                                // matches the index in templateIds.
                                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(AddCampaign.this,
                                        android.R.layout.simple_spinner_item, templateNames);

                                dataAdapter.setDropDownViewResource(R.layout.drpdown_item);

                                buttonsSpinner.setAdapter(dataAdapter);

                                if(templateIds.size() > 0)
                                {
                                    // The remembered position is clamped to the new list size. For
                                    // example, a saved index of 4 with 3 templates selects index
                                    // 2. The selection fires the spinner listener, which refreshes
                                    // templateId.
                                    buttonsSpinner.setSelection(Math.min(selectedTemplateIndex, templateIds.size() - 1));

                                }

                            }

                            if(success) {
                                // Groups come from "data_group". Id, name and count are added at
                                // the same index, which keeps the three group lists aligned.
                                JSONArray jsonArray = jsonObject.optJSONArray("data_group");
                                int i = 0;
                                int count = jsonArray.length();
                                while (i < count) {

                                    JSONObject group = jsonArray.getJSONObject(i);

                                    String id = group.optString("id");
                                    String name = group.optString("name");
                                    String contactCount = group.optString("count");

                                    groupIds.add(id);
                                    groupNames.add(name);
                                    groupCounts.add(contactCount);

                                    i++;
                                }
                                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(AddCampaign.this,
                                        android.R.layout.simple_spinner_item, groupNames);

                                dataAdapter.setDropDownViewResource(R.layout.drpdown_item);

                                groupSpinner.setAdapter(dataAdapter);

                                if(groupIds.size() > 0)
                                {
                                    // Same clamping as for templates. With an empty list nothing
                                    // is selected, and groupId keeps whatever value it already
                                    // held.
                                    groupSpinner.setSelection(Math.min(selectedGroupIndex, groupIds.size() - 1));

                                }
                            }



                            // Dismissed whether or not the server reported success, because a
                            // false "response" skips both blocks without an error.
                            mProgress.dismiss();

                        } catch (JSONException e) {

                            e.printStackTrace();
                            mProgress.dismiss();
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.connection_error_message), Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        mProgress.dismiss();

                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AddCampaign.this);
                        dialogBuilder.setCancelable(false);
                        dialogBuilder.setTitle(getString(R.string.no_internet_title));
                        dialogBuilder.setMessage(getString(R.string.no_internet_message));
                        dialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                                dialog.dismiss();
                            }
                        });

                        AlertDialog alertDialog = dialogBuilder.create();
                        alertDialog.show();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {


                return HeaderUtil.getHeaders();
            }
            @Override
            public Map<String, String> getParams() {

                Map<String, String>  params = AppUtils.mapOf("action", "get_group_templates");
                AppUtils.putApiKey(AddCampaign.this, params, "api_key");
                params.put("team_id",sharedPreferences.getString("team_id", ""));
                params.put("close","close");
                return params;
            }

        };


        RequestQueue queue = Volley.newRequestQueue(this);
        queue.add(postRequest);

    }

    /**
     * Checks the form in order: name, delays, then the message or the template. Each failing check
     * marks its field or shows a toast and stops, so only a fully valid form is sent.
     */
    public void SaveButton(View view) {
        if (AppUtils.textEquals(nameEditText, "")) {
            nameEditText.setError("Please Enter Name");
            nameEditText.requestFocus();
            return;
        }

        // Prefixing "0" lets an empty field parse as 0 instead of throwing. For example, ""
        // becomes "0" and gives 0, and "30" becomes "030" and gives 30, which then fails or passes
        // the checks below.
        minDelay = Integer.parseInt("0" + minimumTimeEditText.getText().toString());
        maxDelay = Integer.parseInt("0" + maximumTimeEditText.getText().toString());

        // An empty minimum parses to 0 and is rejected here.
        if(minDelay < 5)
        {
            minimumTimeEditText.setError("At least 5 seconds");
            minimumTimeEditText.requestFocus();
            return;
        }
        // Equal bounds pass; for example, 10 and 10 is accepted and 20 and 10 is not.
        if(minDelay > maxDelay)
        {
            maximumTimeEditText.setError("Maximum time should be greater than minimum");
            maximumTimeEditText.requestFocus();
            return;
        }

        // Text mode needs a message body; template mode needs a template whose id is not "0".
        if(messageType.equals("1")) {
            if (AppUtils.textEquals(messageEditText, "")) {
                messageEditText.setError("Please Enter Message");
                messageEditText.requestFocus();
                return;
            }
        }
        else
        {
            if (templateId.equals("0")) {
                AppUtils.showToast(AddCampaign.this, "Please select template if nt found create new", Toast.LENGTH_LONG);
                return;
            }
        }

        // A visible mProgress means a load or a send is still running, so the tap is dropped
        // rather than queuing a second campaign.
        if(!mProgress.isShowing())
            CampaignRequest();
    }

    /**
     * Opens an image picker only once write storage permission is held. Otherwise it asks for both
     * storage permissions and returns, and the user must tap again after granting.
     */
    public void TakePicture(View view)
    {
        int permission = ContextCompat.checkSelfPermission(AddCampaign.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(AddCampaign.this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
        else if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(AddCampaign.this, new String[]{Manifest.permission.CAMERA}, 1);
        } else {

            // Offers a chooser that combines a content picker and the gallery's pick action. Its
            // result comes back to onActivityResult under request code 200.
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickIntent.setType("image/*");

            Intent chooserIntent = Intent.createChooser(intent, "Select Image");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});

            startActivityForResult(chooserIntent, 200);
        }
    }

    /**
     * Sets fileExtension from the text after the last dot of the file name, then returns a
     * timestamp plus that extension. For example, "crop.jpg" gives ".jpg" and a name like
     * "yyyyMMdd_HHmmss.jpg". A name with no dot makes substring(-1) throw.
     */
    public String getNameFromURI(File file)
    {

        fileExtension = file.getName().substring(file.getName().lastIndexOf("."));
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + fileExtension;

    }



    /**
     * Points at "pickImageResult.jpeg" in the app's external cache directory, or returns null when
     * that directory is unavailable.
     */
    private Uri getCaptureImageOutputUri() {
        Uri outputFileUri = null;
        File getImage = getExternalCacheDir();
        if (getImage != null) {
            outputFileUri = Uri.fromFile(new File(getImage.getPath(), "pickImageResult.jpeg"));
        }
        return outputFileUri;
    }
    /**
     * Treats the result as a camera capture when the intent or its data URI is absent, or when its
     * action is the capture action. In those cases it returns the cache file URI; otherwise it
     * returns the URI the picker sent back.
     */
    public Uri getPickImageResultUri(Intent data) {
        boolean isCamera = true;
        if (data != null && data.getData() != null) {
            String action = data.getAction();
            isCamera = action != null && action.equals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        }
        return isCamera ? getCaptureImageOutputUri() : data.getData();
    }

    /**
     * Handles the image flow in two stages: a picked image (code 200) is sent to the crop
     * activity, and the crop result is uploaded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {

            Uri imageUri = getPickImageResultUri(data);

            // The cropper starts its own activity under
            // CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, so its result returns to the second
            // branch of this method.
            CropImage.activity(imageUri).setGuidelines(CropImageView.Guidelines.ON).start(this);



        }
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE ) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if(resultCode == RESULT_OK)
            {
                Uri resultUri = result.getUri();

                Log.d("picUri", resultUri.toString());
                // The cropped output is read from the URI's path as a local file, and that file is
                // what gets uploaded.
                File file = new File(resultUri.getPath());

                profilePicture(file);
            }
            else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Toast.makeText(getApplicationContext(),"File Not Attached, Try again",Toast.LENGTH_SHORT).show();
            }
        }


    }
    /**
     * Wires up the views and their listeners and sets the default schedule. The spinner data
     * itself arrives later from Request, which onResume calls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_campaign);

        final ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null depending on the theme; the exception is caught so
        // the screen still opens, just without the up arrow.
        try {

            actionBar.setDisplayHomeAsUpEnabled(true);

        } catch (NullPointerException ex) {
            Log.e("SearchActivity Toolbar", "You have got a NULL POINTER EXCEPTION");
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            extras.getString("INSTANCE_ID");
            // The account id from the launching intent is sent with the campaign as "account_id";
            // it stays empty when no extras are passed.
            accountId = extras.getString("ACCOUNT_ID");
        }

        setTitle("Add New Campaign");
        mProgress = new ProgressDialog(this);
        mProgress.setTitle("Loading");
        mProgress.setMessage(getResources().getString(R.string.please_wait));

        mStorageRef = FirebaseStorage.getInstance().getReference();

        // Preferences that hold the user and team values read by both requests.
        sharedPreferences = getSharedPreferences("TuitionClassManagementSystem",MODE_PRIVATE);

        nameEditText   = (TextInputEditText) findViewById(R.id.name_edit_text);

        dateEditText   = (TextInputEditText) findViewById(R.id.date_edit_text);
        timeEditText   = (TextInputEditText) findViewById(R.id.time_edit_text);
        minimumTimeEditText   = (TextInputEditText) findViewById(R.id.minimumtime_edit_text);
        maximumTimeEditText   = (TextInputEditText) findViewById(R.id.maximumtime_edit_text);

        messageEditText   = (TextInputEditText) findViewById(R.id.message_edit_text);
        messageTypeGroup   = (RadioGroup) findViewById(R.id.messageTypeRG);
        attachImageButton   = (ImageView) findViewById(R.id.attachImageButton);

        groupSpinner = (Spinner) findViewById(R.id.groupSpinner);
        buttonsSpinner = (Spinner) findViewById(R.id.buttonsSpinner);

        removeAttachmentView = (ImageView) findViewById(R.id.removeattachmentImageView);
        attachmentLayout = (LinearLayout) findViewById(R.id.attachmentLayout);
        textLayout = (LinearLayout) findViewById(R.id.textLayout);
        buttonLayout = (LinearLayout) findViewById(R.id.buttonLayout);


        // The screen starts in text mode, so the template section is hidden, and the attachment
        // preview area starts hidden too.
        buttonLayout.setVisibility(View.GONE);
        attachmentLayout.setVisibility(View.GONE);

        // The position indexes the parallel group lists. Request's setSelection also triggers
        // this, so the ids are refreshed after each reload.
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // On selecting a spinner item
                selectedGroupIndex = position;


                groupId = groupIds.get(position);
                String name = groupNames.get(position);

                groupCount = groupCounts.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Keeps templateId and the remembered index in step with the template spinner, both on
        // user picks and on the reload's setSelection.
        buttonsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // On selecting a spinner item
                selectedTemplateIndex = position;


                templateId = templateIds.get(position);
                String name = templateNames.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // Switching type changes which check SaveButton runs and the "cate" value sent. Hidden
        // fields keep their contents, so a prior template or message is still sent with the form.
        messageTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(R.id.textRB == checkedId)
                {
                    messageType = "1";
                    textLayout.setVisibility(View.VISIBLE);
                    buttonLayout.setVisibility(View.GONE);
                }
                else if(R.id.buttonRB == checkedId)
                {
                    messageType = "2";
                    textLayout.setVisibility(View.GONE);
                    buttonLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // Clearing mediaUrl stops the image from being sent; loading the empty value puts the
        // add-photo placeholder back on the attach button.
        removeAttachmentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaUrl = "";

                attachmentLayout.setVisibility(View.GONE);

                Glide.with(getApplicationContext())
                        .load(mediaUrl)
                        .centerCrop()
                        .placeholder(R.drawable.ic_add_a_photo_black)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(attachImageButton);

            }
        });
        // The default schedule is based on the current moment; the picked date later updates this
        // same calendar.
        calendar = Calendar.getInstance();
        // moved a minute ahead here, so 10:59 gives 11:00 and 23:59 the next day's 00:00
        calendar.add(Calendar.MINUTE, 1);

        // Calendar.MONTH is 0-based, hence the +1; for example, MONTH 0 gives "01", and zero
        // padding keeps the yyyy-MM-dd shape.
        date = calendar.get(Calendar.YEAR) + "-" + String.format("%02d",calendar.get(Calendar.MONTH)+1) + "-" + String.format("%02d",calendar.get(Calendar.DAY_OF_MONTH)) ;

        // The field shows an app-formatted date, while the raw yyyy-MM-dd value in date is what
        // gets sent.
        dateEditText.setText(MyFunctions.formatDateApp(date,getApplicationContext()));


        time = String.format("%02d",calendar.get(Calendar.HOUR_OF_DAY)) + ":"+ String.format("%02d",calendar.get(Calendar.MINUTE)) ;

        timeEditText.setText(String.format("%02d",calendar.get(Calendar.HOUR_OF_DAY)) + ":"+ String.format("%02d",calendar.get(Calendar.MINUTE)));

        // Opens a date picker at the calendar's current day; the chosen day replaces date and the
        // displayed text.
        dateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                final DatePickerDialog fromDatePickerDialog = new DatePickerDialog(AddCampaign.this, new DatePickerDialog.OnDateSetListener() {


                    @Override
                    public void onDateSet(DatePicker view, int year, int month,
                                          int day) {
                        AddCampaign.this.year = year;
                        // The picker gives a 0-based month; the field stores it 1-based, e.g. 2
                        // becomes 3 and is written as "03".
                        AddCampaign.this.month = month + 1;
                        AddCampaign.this.day = day;
                        date = year + "-" + String.format("%02d",AddCampaign.this.month) + "-" + String.format("%02d",day);


                        dateEditText.setText(MyFunctions.formatDateApp(date,getApplicationContext()));

                        // The raw 0-based month is passed back to Calendar so the next picker
                        // opens on the chosen day. Hour and minute are left as they were.
                        calendar.set(AddCampaign.this.year, month, day);




                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));

                fromDatePickerDialog.show();
                // Days before today are greyed out; this bounds only the date, not the time.
                fromDatePickerDialog.getDatePicker().setMinDate(Calendar.getInstance().getTimeInMillis());
            }
        });

        timeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Opens a 12-hour style picker starting one minute past the calendar's time.
                // onTimeSet still delivers a 24-hour hour, so 3:05 PM is stored as "15:05". The
                // calendar itself is not updated with the chosen time.
                timePickerDialog = new TimePickerDialog(AddCampaign.this,new TimePickerDialog.OnTimeSetListener() {


                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay,int min) {

                        time = String.format("%02d",hourOfDay) + ":"+ String.format("%02d",min) ;

                        timeEditText.setText(String.format("%02d",hourOfDay) + ":"+ String.format("%02d",min));

                    }
                }, calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE)+1,false);

                timePickerDialog.show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id)
        {
            // The toolbar's up arrow just closes the screen, without saving.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Runs on first display and also after returning from the template, group, picker or crop
     * screens. The lists are rebuilt each time, and the remembered spinner positions are restored.
     */
    @Override
    public void onResume() {
        super.onResume();
        Request();
    }

    /**
     * Uploads the cropped image to Storage under "MAIN/" with a timestamp name, then asks for its
     * download URL. mediaUrl is set only once that second call succeeds. This progress dialog is
     * separate from mProgress, so it is not what SaveButton checks.
     */
    public void profilePicture(File file)
    {
        final ProgressDialog progressDialog = new ProgressDialog(AddCampaign.this);
        progressDialog.setTitle("Uploading");
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.show();

        Uri uri = Uri.fromFile(file);
        final StorageReference fileRef = mStorageRef.child("MAIN/" + getNameFromURI(file));
        fileRef.putFile(uri)
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        // Get a URL to the uploaded content
                        @SuppressWarnings("VisibleForTests") Uri downloadUri = taskSnapshot.getUploadSessionUri();
                        fileRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(final Uri uri) {


                                Log.i("FIREBASE", uri.toString());
                                mediaUrl = uri.toString();

                                // Shows the uploaded image on the attach button, bypassing Glide's
                                // caches and showing a spinner image while it loads.
                                Glide.with(getApplicationContext())
                                        .load(mediaUrl)
                                        .centerCrop()
                                        .placeholder(R.drawable.spinnercom)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                                        .skipMemoryCache(true)
                                        .into(attachImageButton);

                                progressDialog.dismiss();


                                AppUtils.showToast(AddCampaign.this, "File Attached Successfully",Toast.LENGTH_SHORT);

                                // Reveals the remove control so the attachment can be cleared.
                                removeAttachmentView.setVisibility(View.VISIBLE);

                            }
                        });

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        Toast.makeText(getApplicationContext(),"File Not Attached, Try again",Toast.LENGTH_SHORT).show();
                        Log.i("FIREBASE", exception.toString());
                        progressDialog.dismiss();
                    }
                });
    }


}
