package com.mivitra.templates;

import com.mivitra.Server_Configuration.ServerConstants;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.mivitra.util.HeaderUtil;
import com.mivitra.whatspromotion.BaseActivity;
import com.mivitra.whatspromotion.R;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.mivitra.util.AppUtils;

/**
 * This screen builds a button template from a caption, an optional footer, up to three buttons and
 * an optional uploaded image, then posts it to the server as JSON.
 */
public class AddButtonTemplate extends BaseActivity {

    public String caption = "";
    public String footer = "";

    /**
     * An empty type means the slot is unset and is left out of the buttons array.
     */
    public String button1Type = "";
    public String button2Type = "";
    public String button3Type = "";

    public String button1Text = "";
    public String button2Text = "";
    public String button3Text = "";

    public String button1Key = "";
    public String button2Key = "";
    public String button3Key = "";

    public String button1Value = "";
    public String button2Value = "";
    public String button3Value = "";

    /**
     * Holds the type chosen in whichever button dialog is currently open.
     */
    public String buttonType;

    public String mediaUrl = "";

    //Init Layout Views
    public TextView captionTextView, footerTextView , button1TextView,
            button2TextView,button3TextView;
    public ImageView button1ImageView,button2ImageView,button3ImageView,
    attachmentImageView, removeAttachmentImageView;

    public TextInputEditText templateNameInput;



    /**
     * Rebuilt on every SaveButton call and sent as the "data" parameter.
     */
    public JSONObject templateData;

    // Firebase Variable
    public StorageReference mStorageRef;

    // Progress Dialog
    public ProgressDialog mProgress;

    /**
     * The extension stays ".png" until an upload sets it from the cropped file's name.
     */
    public String fileExtension = ".png";

    public static final int REQUEST_EXTERNAL_STORAGE = 2;
    public static String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    public SharedPreferences preferences;

    public static final int REQUEST_CODE_CONTACT = 3;
    public static final int REQUEST_CODE_CONTACT_2 = 4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_button_template);


        getSupportActionBar().setElevation(0);
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            Log.e("SearchActivity Toolbar", "You have got a NULL POINTER EXCEPTION");
        }


        // Plan, app link, user and team values are read from this file.
        preferences = getSharedPreferences("TuitionClassManagementSystem", MODE_PRIVATE);





        // Set Title
        setTitle("Add New Template");


        // Progress Dialog Code Here
        mProgress = new ProgressDialog(this);
        mProgress.setTitle("Loading");
        mProgress.setMessage(getResources().getString(R.string.please_wait));

        // Firebase Storage reference for uploaded images
        mStorageRef = FirebaseStorage.getInstance().getReference();


        // Initialize the views
        templateNameInput = findViewById(R.id.template_name_text_input);



        // Initlize the views
        captionTextView = findViewById(R.id.captionTextView);
        footerTextView = findViewById(R.id.footerTextView);


        // Button Views Initlialize
        button1TextView = findViewById(R.id.button1TextView);
        button2TextView = findViewById(R.id.button2TextView);
        button3TextView = findViewById(R.id.button3TextView);

        // Button Views Initlialize
        button1ImageView = findViewById(R.id.button1ImageView);
        button2ImageView = findViewById(R.id.button2ImageView);
        button3ImageView = findViewById(R.id.button3ImageView);

        attachmentImageView = findViewById(R.id.attachmentImageView);
        removeAttachmentImageView = findViewById(R.id.removeattachmentImageView);


        // The remove icon stays hidden until an upload succeeds.
        removeAttachmentImageView.setVisibility(View.GONE);

        // A missing plan preference defaults to "Trial". Any plan name containing "Trial" gets
        // button 1 prefilled as a URL button pointing to the app link. AddButton1 then refuses to
        // edit it, so this button is always included in the saved JSON.
        if (preferences.getString("user_plan_name", "Trial").contains("Trial")){
            // MAke the first button readonly

            button1Type = "urlButton";
            button1Text = "Sent Via Bulk Sender";
            button1Key = "url";
            button1Value = preferences.getString("app_link", "https://bulksender.example");

            button1TextView.setText(button1Text);
            button1ImageView.setVisibility(View.VISIBLE);
            button1ImageView.setImageResource(R.drawable.ic_url);


        }


        removeAttachmentImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing mediaUrl makes SaveButton put the caption under "text" again. Loading
                // the empty string lets Glide show the add-media placeholder.
                mediaUrl = "";
                removeAttachmentImageView.setVisibility(View.GONE);

                Glide.with(getApplicationContext())
                        .load(mediaUrl)
                        .centerCrop()
                        .placeholder(R.drawable.add_media)
                        .diskCacheStrategy(DiskCacheStrategy.NONE) // no disk cache
                        .skipMemoryCache(true)
                        .into(attachmentImageView);
            }
        });
    }
    public void AddButton1(View view){

        // This function is used to add button1 and it will open the dialog as well
        if (preferences.getString("user_plan_name", "Trial").contains("Trial")){

            AppUtils.showToast(this, "You can't edit this button in trial plan",
                    Toast.LENGTH_LONG);

        } else{
            AddButtonDialog(1,button1TextView,button1ImageView);

        }
    }

    public void AddButton2(View view){

        // This function is used to add button2 and it will open the dialog as well

        AddButtonDialog(2, button2TextView, button2ImageView);
    }

    public void AddButton3(View view){

        // This function is used to add button3 and it will open the dialog as well

        AddButtonDialog(3, button3TextView, button3ImageView);

    }


    /**
     * Opens the edit dialog for button slot 1, 2 or 3. It is prefilled from that slot's stored
     * values and writes them back only on a valid save.
     */
    public void AddButtonDialog(final int buttonNumber, final TextView textView,
                                final ImageView imageView){
        // buttonType is one shared field for all three dialogs. It is reset here so a previous
        // dialog's choice does not carry over, then overwritten from the slot's stored type below.
        buttonType = "quickReplyButton";

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog is not cancelable, so only the close icon or a successful save dismisses it.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_add_buttons);

        // Init View

        TextView headTextView = dialog.findViewById(R.id.headTextView);

        final TextInputEditText displayEditText = dialog.findViewById(R.id.display_edit_text);

        final TextInputEditText valueEditText = dialog.findViewById(R.id.value_edit_text);

        final TextInputLayout valueTextInput = dialog.findViewById(R.id.value_text_input);

        final RadioGroup buttonTypeGroup = dialog.findViewById(R.id.buttonTypeGroup);

        // Let's change the button text to button 1,2,3

        headTextView.setText("Button "+buttonNumber);

        valueTextInput.setVisibility(View.GONE);

        // We want to Auto focus on the first edittext
        displayEditText.requestFocus();


        // Radio Group Code Here


        buttonTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // This Statement will remove all the text from edittext after clicking the button
                displayEditText.setText("");
                valueEditText.setText("");
                if(R.id.radioButton1 == checkedId){
                    // When option is quickreply
                    buttonType = "quickReplyButton";
                    valueTextInput.setVisibility(View.GONE);


                }else if(R.id.radioButton2 == checkedId){
                    // When option is url button


                    buttonType = "urlButton";
                    valueTextInput.setVisibility(View.VISIBLE);
                    valueTextInput.setHint("Paste Link");
                    valueTextInput.setHelperText("Enter Your URL");


                }
                else if(R.id.radioButton3 == checkedId){
                    // When option is Call button

                    buttonType = "callButton";
                    valueTextInput.setVisibility(View.VISIBLE);
                    valueTextInput.setHint("Phone Number");
                    valueTextInput.setHelperText("+9196969696");

                }
            }
        });

        // Updating Code is here

        if (buttonNumber ==1){

            if (button1Type.equals("quickReplyButton")){

                // If already button is of type quickreply

                buttonTypeGroup.check(R.id.radioButton1); // Select the radio button

                buttonType = "quickReplyButton";
            }
            if (button1Type.equals("urlButton")){
                // If already button is of type url
                buttonTypeGroup.check(R.id.radioButton2); // Select the radio button
                buttonType = "urlButton";
            }
            if (button1Type.equals("callButton")){
                // If already button is of type call
                buttonTypeGroup.check(R.id.radioButton3); // Select the radio button
                buttonType = "callButton";
            }
            // This must come after the check() calls above, because the radio listener clears both
            // fields whenever the checked button changes.
            displayEditText.setText(button1Text);
            valueEditText.setText(button1Value);

        }
        if (buttonNumber ==2){

            if (button2Type.equals("quickReplyButton")){

                // If already button is of type quickreply

                buttonTypeGroup.check(R.id.radioButton1); // Select the radio button

                buttonType = "quickReplyButton";
            }
            if (button2Type.equals("urlButton")){
                // If already button is of type url
                buttonTypeGroup.check(R.id.radioButton2); // Select the radio button
                buttonType = "urlButton";

            }
            if (button2Type.equals("callButton")){
                // If already button is of type call
                buttonTypeGroup.check(R.id.radioButton3); // Select the radio button
                buttonType = "callButton";
            }
            displayEditText.setText(button2Text);
            valueEditText.setText(button2Value);


        }
        if (buttonNumber ==3){

            if (button3Type.equals("quickReplyButton")){

                // If already button is of type quickreply

                buttonTypeGroup.check(R.id.radioButton1); // Select the radio button
                buttonType = "quickReplyButton";
            }
            if (button3Type.equals("urlButton")){

                // If already button is of type url
                buttonTypeGroup.check(R.id.radioButton2); // Select the radio button
                buttonType = "urlButton";
            }
            if (button3Type.equals("callButton")){

                // If already button is of type call
                buttonTypeGroup.check(R.id.radioButton3); // Select the radio button
                buttonType = "callButton";
            }
            displayEditText.setText(button3Text);
            valueEditText.setText(button3Value);

        }




        // Init View
        ImageView closeImageView = dialog.findViewById(R.id.closeImageView);

        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button saveButton = dialog.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the function to save buttons text on button view


                // Start with empty strings so nothing is null
                String key="";
                String value="";

                // Only one of these branches runs, since buttonType holds a single value. Any
                // failed check returns before the slot fields are written, so the previous values
                // for that slot stay.
                if(buttonType.equals("quickReplyButton")){

                    // Check conditon always at first

                    if (AppUtils.textEquals(displayEditText, "")){
                        // If no string if entered

                        displayEditText.setError("Please Enter Display Text");
                        displayEditText.requestFocus();
                        return;
                    }

                    key = "id";
                    // For a quick reply the "id" value is the display text itself.
                    value = displayEditText.getText().toString();

                    imageView.setVisibility(View.GONE);




                }
                if(buttonType.equals("urlButton")){
                    // Check conditon always at first

                    if (AppUtils.textEquals(displayEditText, "")){
                        // If no string if entered

                        displayEditText.setError("Please Enter Display Text");
                        displayEditText.requestFocus();
                        return;
                    }

                    // This only checks that "http" appears somewhere in the text, so both http and
                    // https links pass.
                    if (!valueEditText.getText().toString().contains("http")){

                        // If there is no http and https if added then we have to give error

                        valueEditText.setError("Please Enter Url with http");
                        valueEditText.requestFocus();
                        return;
                    }
                    key = "url";
                    value = valueEditText.getText().toString();
                    // we have to display url icon on image view

                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.ic_url );

                }
                if(buttonType.equals("callButton")){

                    // When the button option is call button


                    if (AppUtils.textEquals(displayEditText, "")){
                        // If no string if entered

                        displayEditText.setError("Please Enter Display Text");
                        displayEditText.requestFocus();
                        return;
                    }
                    // The phone number is only checked for being non-empty. Its format is not
                    // checked.
                    if (AppUtils.textEquals(valueEditText, "")){
                        // If no string if entered

                        valueEditText.setError("Please Enter Phone Number");
                        valueEditText.requestFocus();
                        return;
                    }



                    key = "phoneNumber";
                    value = valueEditText.getText().toString();

                    // we have to display call icon on image view

                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.ic_call );


                }
                // Show the display text on the button view
                textView.setText(displayEditText.getText().toString());

                // These per-slot fields are what SaveButton reads to build the buttons array.
                if (buttonNumber == 1){
                    // Store the button data used to build the JSON array
                    button1Type = buttonType;
                    button1Text = displayEditText.getText().toString();

                    button1Key = key;
                    button1Value = value;



                }
                if (buttonNumber == 2){
                    // Store the button data used to build the JSON array
                    button2Type = buttonType;
                    button2Text = displayEditText.getText().toString();

                    button2Key = key;
                    button2Value = value;


                }
                if (buttonNumber == 3){
                    // Store the button data used to build the JSON array
                    button3Type = buttonType;
                    button3Text = displayEditText.getText().toString();

                    button3Key = key;
                    button3Value = value;


                }


                dialog.dismiss();
            }
        });

        Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The transparent background lets the dialog layout's own shape show. The width fills the
        // screen.
        window.setBackgroundDrawableResource(android.R.color.transparent);

        dialog.show();
    }
    public void AddCaption(View view){


        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog is not cancelable, so only the close icon or a successful save dismisses it.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_add_caption);

        // Init View

        final TextInputEditText captionEditText = dialog.findViewById(R.id.caption_edit_text);

        final TextInputEditText footerEditText = dialog.findViewById(R.id.footer_edit_text);
        // We want to Auto focus on the first edittext
        captionEditText.requestFocus();

        captionEditText.setText(caption);
        footerEditText.setText(footer);




        // Init View
        ImageView closeImageView = dialog.findViewById(R.id.closeImageView);

        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button saveButton = dialog.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When Users Save Captions this code will be executed

                // Check caption Edittext is not empty

                if (AppUtils.textEquals(captionEditText, "")){
                    // If no string if entered

                    captionEditText.setError("Enter Caption");
                    return;
                }
                caption = captionEditText.getText().toString();
                captionTextView.setText(caption);

                // Footer field should not be necessary


                footer = footerEditText.getText().toString();
                footerTextView.setText(footer);

                // The placeholder label appears only on screen. footer itself stays empty, so
                // SaveButton leaves it out of the JSON.
                if (footer.equals("")){
                    footerTextView.setText("\u270f Add Footer Text Here");

                }







                dialog.dismiss();
            }
        });

        Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        dialog.show();
    }

    /**
     * Requires a template name and a caption. It then builds templateData from the button slots,
     * footer and attachment state, and sends it.
     */
    public void SaveButton(View view){


        // Let's check that template name is given or not

        if (AppUtils.textEquals(templateNameInput, "")){
            // If no string if entered

            templateNameInput.setError("Please Enter Template Name");
            templateNameInput.requestFocus();
            return;
        }

        // Check message
        if (caption.equals("")){
            AppUtils.showToast(this, "Please Add Message", Toast.LENGTH_LONG);
            return;
        }


        // The json data structure should be like this
        // data:{"templateButtons":[{"index":1,"quickReplyButton":{"displayText":"one","id":"id-one"}}]}
        try {
        templateData = new JSONObject();

            JSONArray buttonsArray = new JSONArray();

            // A slot with an empty type is skipped, but the index stays tied to the slot. Filling
            // slots 1 and 3 therefore sends indexes 1 and 3 with no 2.
            if(!button1Type.equals("")){

                // When button type should not be empty

                JSONObject button1 = new JSONObject();
                try {
                    button1.put("index", 1);

                    JSONObject innerJsonObject = new JSONObject();
                    innerJsonObject.put("displayText",button1Text);
                    // The inner key depends on the type: "id" for quick reply, "url" for a URL
                    // button and "phoneNumber" for a call button. For example
                    // {"index":3,"callButton":{"displayText":"Call","phoneNumber":"+10000"}}.
                    innerJsonObject.put(button1Key,button1Value);


                    // The button type string itself is the key of the inner object, so the stored
                    // type names must match what the server expects.
                    button1.put(button1Type,innerJsonObject);

                } catch (JSONException e) {
                    e.printStackTrace();
                }


                buttonsArray.put(button1);
            }

            if (!button2Type.equals("")){

                JSONObject button2 = new JSONObject();
                try {
                    button2.put("index", 2);

                    JSONObject innerJsonObject = new JSONObject();
                    innerJsonObject.put("displayText",button2Text);
                    innerJsonObject.put(button2Key,button2Value);


                    button2.put(button2Type,innerJsonObject);

                } catch (JSONException e) {
                    e.printStackTrace();
                }


                buttonsArray.put(button2);
            }

            if (!button3Type.equals("")){

                JSONObject button3 = new JSONObject();
                try {
                    button3.put("index", 3);

                    JSONObject innerJsonObject = new JSONObject();
                    innerJsonObject.put("displayText",button3Text);
                    innerJsonObject.put(button3Key,button3Value);


                    button3.put(button3Type,innerJsonObject);

                } catch (JSONException e) {
                    e.printStackTrace();
                }



                buttonsArray.put(button3);
            }


            templateData.put("templateButtons",buttonsArray);



            // An empty footer is left out of the JSON entirely.
            if (!footer.equals("")){

                // If the text is empty then we won't put footer into the array

                templateData.put("footer",footer);

            }

            // With an attachment the message goes under "caption" next to an "image" object.
            // Without one it goes under "text". The uploaded file's URL is sent separately as the
            // "media" parameter.
            if (!mediaUrl.equals("")){
                // There is media url so we have to put here caption

                templateData.put("caption",caption);

                JSONObject imageObj = new JSONObject();
                imageObj.put("url","MYURL");

                templateData.put("image",imageObj);
            }else {
                // If there is no image we have to add the caption into the text field


                templateData.put("text",caption);
            }





        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i("DATA", templateData.toString());





        // getParams reads templateData, mediaUrl and the name field when Volley builds the request
        // body, not at this point.
        TemplateRequest();


    }
    public void TakePicture(View view){


        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Only WRITE_EXTERNAL_STORAGE decides whether the picker opens. When it is missing, all
        // four entries in PERMISSIONS are requested, and the user has to tap again after granting
        // them.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    this,
                    PERMISSIONS,
                    REQUEST_EXTERNAL_STORAGE
            );
        }else if (permission!= PackageManager.PERMISSION_GRANTED){
            // We need to check the permission
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(AddButtonTemplate.this, new String[] {
                        Manifest.permission.CAMERA
                }, 1);
            }


        }else {
            // start picker to get image for cropping
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            galleryIntent.setType("image/*");

            // The chooser offers both a content picker and the gallery. Either result comes back
            // under request code 200.
            Intent chooserIntent = Intent.createChooser(intent, "Select Image");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,new Intent[] {galleryIntent});

            startActivityForResult(chooserIntent, 200);
        }


    }
    public void TemplateRequest(){
        mProgress.show();

        // A new request queue is created for every send.
        RequestQueue queue = Volley.newRequestQueue(this);

        // Request a string response from the provided URL.
        StringRequest postRequest = new StringRequest(
                Request.Method.POST,
                ServerConstants.TEMPLATES_DATA,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // response

                        Log.i("RESPONSE", response);

                        try {
                            JSONObject responseObject = new JSONObject(response);


                            // getBoolean and getString throw if the key is missing or the body is
                            // not JSON. The catch below then closes the dialog and reports it.
                            boolean responseStatus = responseObject.getBoolean("response");

                            String message = responseObject.getString("message");

                            Toast.makeText(getApplicationContext(), responseStatus ? "Action Successfully Executed" : message, Toast.LENGTH_SHORT).show();

                            mProgress.dismiss();

                            // We want to close the activity once the template is saved
                            if (responseStatus) {
                                finish();
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                            mProgress.dismiss();
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.connection_error_message), Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error

                        mProgress.dismiss();



                        AlertDialog.Builder dialog = new AlertDialog.Builder(AddButtonTemplate.this);
                        dialog.setCancelable(false);
                        dialog.setTitle(getString(R.string.no_internet_title));
                        dialog.setMessage(getString(R.string.no_internet_message));
                        dialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Any request error closes the screen once OK is tapped, and the
                                // entered template is discarded.
                                finish();
                                dialog.dismiss();
                            }
                        });

                        AlertDialog alert = dialog.create();
                        alert.show();



                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                return HeaderUtil.getHeaders();
            }

            @Override
            public Map<String, String> getParams() {

                Map<String, String> params = AppUtils.mapOf("action", "insert_template");
                AppUtils.putApiKey(AddButtonTemplate.this, params, "api_key");
                // Missing preferences are sent as empty strings.
                params.put("user_code", preferences.getString("user_code", ""));
                params.put("team_id", preferences.getString("team_id", ""));




                params.put("template_name", templateNameInput.getText().toString());
                params.put("cate", "2");
                params.put("type", "0");

                params.put("data", templateData.toString());
                params.put("media", mediaUrl);
                params.put("file_extension",fileExtension);
                params.put("close","close");

                return params;
            }
        };
        queue.add(postRequest);
    }
    public String getNameFromURI( File myFile) {


        // The extension is everything from the last dot on, for example "cropped.jpg" gives
        // ".jpg". It is kept in the field and sent later as file_extension. A name with no dot
        // makes lastIndexOf return -1, and substring then throws.
        fileExtension = myFile.getName().substring(myFile.getName().lastIndexOf("."));
        // The name is a 15-character second-resolution timestamp plus the extension. Two uploads
        // in the same second with the same extension get the same storage path.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return timeStamp + fileExtension;
    }

    /**
     * Get the URI of the selected image.<br/>
     * Will return the correct URI for camera and gallery image.
     *
     * @param data the returned data of the activity result
     */
    public Uri getPickImageResultUri(Intent data) {
        boolean isCamera = true;
        if (data != null && data.getData() != null) {
            String action = data.getAction();
            isCamera = action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
        }
        // With no intent or no data URI, the result is treated as a camera capture and the fixed
        // cache-file URI is returned. That URI is null when there is no external cache dir.
        return isCamera ? getCaptureImageOutputUri() : data.getData();
    }

    /**
     * Get URI to image received from capture by camera.
     * @return the file URI in the external cache directory, or null if there is none
     */
    private Uri getCaptureImageOutputUri() {
        Uri outputFileUri = null;
        File cacheDir = getExternalCacheDir();
        if (cacheDir != null) {
            // The file name is fixed, so each capture reuses the same cache file.
            outputFileUri = Uri.fromFile(new File(cacheDir.getPath(), "pickImageResult.jpeg"));
        }
        return outputFileUri;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 200 && resultCode == RESULT_OK) {

            Uri imageUri = getPickImageResultUri(data);

            CropImage.activity(imageUri)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .start(this);
        }
        // This is the request code the cropper's result comes back under after start(this) above.
        // Only a successful crop triggers an upload.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK)
            {
                Uri picUri = result.getUri();
                Log.d("picUri", picUri.toString());
                // This treats the cropped URI's path as a local file path.
                File myFile = new File(picUri.getPath());

                profilePicture(myFile);

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Toast.makeText(getApplicationContext(), "File Not Attached, Try again", Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Upload the picked image to Firebase Storage and attach it to the template

    public void profilePicture(File myFile){
        //show dialog while uploading images

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Uploading");
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.show();
        //creating reference to firebase storage
        final StorageReference fileReference = mStorageRef.child("MAIN/" + getNameFromURI(myFile));



        fileReference.putFile(Uri.fromFile(myFile))
                .addOnSuccessListener( new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {


                        Uri imageUri =  taskSnapshot.getUploadSessionUri();

                        fileReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri downloadUrl) {
                                Log.i("FIREBASE", downloadUrl.toString());

                                // mediaUrl is set only after the download URL resolves. A template
                                // saved before this point is sent without media.
                                mediaUrl = downloadUrl.toString();
                                Glide.with(getApplicationContext())
                                        .load(mediaUrl)
                                        .centerCrop()
                                        .placeholder(R.drawable.spinnercom)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE) // no disk cache
                                        .skipMemoryCache(true)
                                        .into(attachmentImageView);




                                progressDialog.dismiss();

                                AppUtils.showToast(AddButtonTemplate.this, "File Attached Successfully", Toast.LENGTH_SHORT);

                                // The remove icon is shown only once an attachment exists.
                                removeAttachmentImageView.setVisibility(View.VISIBLE);

                            }
                        });
                    }
                })
                .addOnFailureListener( new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        Toast.makeText(getApplicationContext(), "File Not Attached, Try again" , Toast.LENGTH_SHORT).show();
                        Log.i("FIREBASE", exception.toString());
                        progressDialog.dismiss();
                    }
                });


    }


}
