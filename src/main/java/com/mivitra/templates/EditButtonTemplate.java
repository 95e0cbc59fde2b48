/*
 * Lets the user edit a stored message template: a caption, an optional footer, an optional image
 * attachment and up to three buttons, each a quick-reply, link or call button. onCreate reads the
 * template's id, name and JSON from the launching intent and spreads that JSON into per-button
 * string fields and the preview views. The button and caption dialogs then rewrite those fields,
 * and the image path picks an image, crops it, uploads it to Firebase Storage and keeps its
 * download URL in mediaUrl. SaveButton rebuilds a JSON object from the fields, and TemplateRequest
 * posts it with form fields to the server, closing the screen when the server accepts it.
 */
package com.mivitra.templates;

import com.mivitra.Server_Configuration.ServerConstants;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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
 * The public methods that take one View have the signature a layout onClick attribute needs. All
 * of them share the instance fields below, so a button's type, value key and value must be changed
 * together to stay consistent.
 */
public class EditButtonTemplate extends BaseActivity {
    // Storage Permissions
    public static final int REQUEST_EXTERNAL_STORAGE = 2;
    /**
     * TakePicture requests this whole array at once, storage and location together, although it
     * checks only write-storage permission before asking.
     */
    public static String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    /**
     * Scratch type for whichever button dialog is open. It is set when the dialog opens and by its
     * radio group, then read on Save. One field serves all three buttons, so it only holds the
     * state of the latest dialog.
     */
    public String buttonType;
    /**
     * Opened in onCreate; read for the plan name, user code and team id.
     */
    public SharedPreferences prefs;
    /**
     * For each button n, buttonNType is "" when the slot is empty, or one of "quickReplyButton",
     * "urlButton" or "callButton". buttonNValueKey is the matching "id", "url" or "phoneNumber",
     * and buttonNValue is what goes under it. For example, a link button holds type "urlButton",
     * key "url" and the link as its value. SaveButton skips any slot whose type is empty, and it
     * needs caption to be non-empty; an empty footer is left out of the JSON.
     */
    public String caption="",footer="",button1Type="",button2Type="",button3Type="", button1Text="",
            button2Text="",button3Text="", button1ValueKey="",button2ValueKey="",button3ValueKey="",
            button1Value="",button2Value="",button3Value="";
    /**
     * Root of the default Firebase Storage bucket; profilePicture uploads under its "MAIN/" child.
     */
    public StorageReference mStorageRef;
    /**
     * Shown at the start of TemplateRequest and dismissed in each of its response paths.
     */
    public ProgressDialog mProgress;
    /**
     * templateJson is rebuilt by every SaveButton call and serialized into the "data" parameter.
     * initialData is parsed from the TEMPLATE_DATA extra and read only in onCreate; it stays null
     * if that parse fails.
     */
    public JSONObject templateJson,initialData;
    public TextView captionView,footerView,button1TextView,button2TextView,button3TextView;
    public TextInputEditText templateNameInput;
    public ImageView button1ImageView,button2ImageView,button3ImageView,attachmentImageView,removeAttachmentButton;
    /**
     * mediaUrl is "" when there is no attachment. onCreate sets it from the loaded image, an
     * upload replaces it and the remove icon clears it, and SaveButton uses it to choose between
     * "text" and "caption" plus "image". fileExtension keeps its leading dot, and getNameFromURI
     * overwrites it for each upload. templateIds comes from the "ids" key and is sent back
     * unchanged.
     */
    public String mediaUrl="",templateId="",templateName="",fileExtension=".png",templateIds="";
    /**
     * Builds a file URI for a fixed name inside the app's external cache directory. It returns
     * null when that directory is unavailable, for example when shared storage is not mounted.
     */
    private Uri getCaptureImageOutputUri() {
        Uri outputFileUri = null;
        File cacheDir = getExternalCacheDir();
        if (cacheDir != null) {
            outputFileUri = Uri.fromFile(new File(cacheDir.getPath(), "pickImageResult.jpeg"));
        }
        return outputFileUri;
    }

    /**
     * Only button 1 is gated. The dialog opens only if the stored plan name does not contain
     * "Trial". A missing preference defaults to "Trial", so a user with no saved plan is blocked
     * as well.
     */
    public void AddButton1(View view){
        String user_plan_name = prefs.getString("user_plan_name", "Trial");

        if (user_plan_name.contains("Trial")) {
            AppUtils.showToast(this,"You can't edit this button in trial plan",Toast.LENGTH_LONG);
        } else {
            AddButtonDialog(1,button1TextView,button1ImageView);
        }
    }

    public void AddButton2(View view){
        AddButtonDialog(2,button2TextView,button2ImageView);
    }

    public void AddButton3(View view){
        AddButtonDialog(3,button3TextView,button3ImageView);
    }
    /**
     * Opens a modal editor for button 1, 2 or 3. It pre-fills the dialog from that slot's fields,
     * validates on Save, then writes the result back into the slot's fields and its preview text
     * and icon. The dialog is not cancelable, so it closes only through the close icon, which
     * stores nothing, or through a successful Save.
     */
    public void AddButtonDialog(final int buttonNumber, final TextView buttonTextView, final ImageView buttonImageView){
        // A slot with an empty stored type matches none of the checks below, so its dialog starts
        // as a quick-reply button.
        buttonType="quickReplyButton";
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_add_buttons);
        TextView headTextView = dialog.findViewById(R.id.headTextView);
        headTextView.setText("Button "+buttonNumber);
        final TextInputEditText displayEditText = dialog.findViewById(R.id.display_edit_text);
        final TextInputEditText valueEditText = dialog.findViewById(R.id.value_edit_text);
        final TextInputLayout valueLayout = dialog.findViewById(R.id.value_text_input);
        RadioGroup radioGroup = dialog.findViewById(R.id.buttonTypeGroup);
        // Quick reply needs display text only, so the value field starts hidden.
        valueLayout.setVisibility(View.GONE);
        displayEditText.requestFocus();
        // Registered before the radioGroup.check calls below. A check that changes the selection
        // fires this listener and clears both fields, which is why the stored texts are filled in
        // only after the check.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                displayEditText.setText("");
                valueEditText.setText("");
                // A checked id outside these three leaves buttonType and the field layout
                // unchanged.
                if(R.id.radioButton1 == checkedId){
                    buttonType = "quickReplyButton";
                    valueLayout.setVisibility(View.GONE);
                }else if(R.id.radioButton2 == checkedId){
                    buttonType = "urlButton";
                    valueLayout.setVisibility(View.VISIBLE);
                    valueLayout.setHint("Paste Link");
                    valueLayout.setHelperText("Enter Your URL");
                }else if(R.id.radioButton3 == checkedId){
                    buttonType = "callButton";
                    valueLayout.setVisibility(View.VISIBLE);
                    valueLayout.setHint("Phone Number");
                    valueLayout.setHelperText("+9196969696");
                }
            }
        });
        // Example: if button2Type is "callButton", radioButton3 is checked, which shows the
        // phone-number field, and then the stored display text and number are filled in.
        if(buttonNumber == 1){
            if(button1Type.equals("quickReplyButton")){
                radioGroup.check(R.id.radioButton1);
                buttonType = "quickReplyButton";
            }
            if(button1Type.equals("urlButton")){
                radioGroup.check(R.id.radioButton2);
                buttonType = "urlButton";
            }
            if(button1Type.equals("callButton")){
                radioGroup.check(R.id.radioButton3);
                buttonType = "callButton";
            }
            // For a quick-reply slot, the stored value is the display text, so it goes into the
            // hidden value field.
            displayEditText.setText(button1Text);
            valueEditText.setText(button1Value);
        }
        if(buttonNumber == 2){
            if(button2Type.equals("quickReplyButton")){
                radioGroup.check(R.id.radioButton1);
                buttonType = "quickReplyButton";
            }
            if(button2Type.equals("urlButton")){
                radioGroup.check(R.id.radioButton2);
                buttonType = "urlButton";
            }
            if(button2Type.equals("callButton")){
                radioGroup.check(R.id.radioButton3);
                buttonType = "callButton";
            }
            displayEditText.setText(button2Text);
            valueEditText.setText(button2Value);
        }
        if(buttonNumber == 3){
            if(button3Type.equals("quickReplyButton")){
                radioGroup.check(R.id.radioButton1);
                buttonType = "quickReplyButton";
            }
            if(button3Type.equals("urlButton")){
                radioGroup.check(R.id.radioButton2);
                buttonType = "urlButton";
            }
            if(button3Type.equals("callButton")){
                radioGroup.check(R.id.radioButton3);
                buttonType = "callButton";
            }
            displayEditText.setText(button3Text);
            valueEditText.setText(button3Value);
        }
        ImageView closeImageView = dialog.findViewById(R.id.closeImageView);
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Each type needs display text; link and call buttons also need a value. A failed check
        // sets an error and returns, which leaves the dialog open with nothing stored. A quick
        // reply stores its display text as the value under key "id" and hides the type icon, while
        // link and call buttons show the link or phone icon.
        Button saveButton = dialog.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String value ="";
                String key ="";
                if(buttonType.equals("quickReplyButton")){
                    if(AppUtils.textEquals(displayEditText,"")){
                        displayEditText.setError("Please Enter Display Text");
                        displayEditText.requestFocus();
                        return;
                    }else{
                        value = displayEditText.getText().toString();
                        buttonImageView.setVisibility(View.GONE);
                        key = "id";
                    }
                }
                if(buttonType.equals("urlButton")){
                    if(AppUtils.textEquals(displayEditText,"")){
                        displayEditText.setError("Please Enter Display Text");
                        displayEditText.requestFocus();
                        return;
                    }else if(AppUtils.textEquals(valueEditText,"")){
                        valueEditText.setError("Please Enter Url");
                        valueEditText.requestFocus();
                        return;
                    }else{
                        value = valueEditText.getText().toString();
                        buttonImageView.setVisibility(View.VISIBLE);
                        buttonImageView.setImageResource(R.drawable.ic_url);
                        key = "url";
                    }
                }
                if(buttonType.equals("callButton")){
                    if(AppUtils.textEquals(displayEditText,"")){
                        displayEditText.setError("Please Enter Display Text");
                        displayEditText.requestFocus();
                        return;
                    }else if(AppUtils.textEquals(valueEditText,"")){
                        valueEditText.setError("Please Enter Phone Number");
                        valueEditText.requestFocus();
                        return;
                    }else{
                        value = valueEditText.getText().toString();
                        buttonImageView.setVisibility(View.VISIBLE);
                        buttonImageView.setImageResource(R.drawable.ic_call);
                        key = "phoneNumber";
                    }
                }
                // Reached only after validation passes, so the preview and the fields below change
                // together.
                buttonTextView.setText(displayEditText.getText().toString());

                // Copies the dialog result into the slot named by buttonNumber. In SaveButton, key
                // and value become one entry next to displayText, for example {"displayText":"Call
                // us","phoneNumber":"+91…"}.
                if(buttonNumber == 1){
                    button1Type = buttonType;
                    button1Text = displayEditText.getText().toString();
                    button1ValueKey = key;
                    button1Value = value;
                }
                if(buttonNumber == 2){
                    button2Type = buttonType;
                    button2Text = displayEditText.getText().toString();
                    button2ValueKey = key;
                    button2Value = value;
                }
                if(buttonNumber == 3){
                    button3Type = buttonType;
                    button3Text = displayEditText.getText().toString();
                    button3ValueKey = key;
                    button3Value = value;
                }
                dialog.dismiss();
            }
        });

        // Sized after the content view is set: full width, height of the content, and a
        // transparent window background in place of the default dialog frame.
        Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
    }
    /**
     * Edits caption and footer in one dialog, pre-filled from the current fields. Caption is
     * required; the footer may be left empty.
     */
    public void AddCaption(View view){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_add_caption);
        final TextInputEditText captionEditText = dialog.findViewById(R.id.caption_edit_text);
        final TextInputEditText footerEditText = dialog.findViewById(R.id.footer_edit_text);
        captionEditText.requestFocus();
        captionEditText.setText(caption);
        footerEditText.setText(footer);
        ImageView closeImageView = dialog.findViewById(R.id.closeImageView);
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button saveButton = dialog.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty caption shows an error and returns, so the dialog stays open and
                // neither field changes.
                if(AppUtils.textEquals(captionEditText,"")){
                    captionEditText.setError("Enter Caption");
                    return;
                }else {
                    caption = captionEditText.getText().toString();
                    captionView.setText(caption);

                    footer = footerEditText.getText().toString();
                    footerView.setText(footer);
                    // Only the preview shows this prompt. The footer field stays "", so SaveButton
                    // leaves "footer" out of the JSON.
                    if(footer.equals("")) footerView.setText("\u270f Add Footer Text Here");
                }
                dialog.dismiss();
            }
        });

        Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
    }
    /**
     * Requires a template name and a caption, then builds templateJson from the fields and sends
     * it. Example with a link button in slot 1 only, caption "Hi" and no attachment:
     * {"templateButtons":[{"index":1,"urlButton":{"displayText":"Visit","url":"…"}}],"text":"Hi"}.
     */
    public void SaveButton(View view){
        if(AppUtils.textEquals(templateNameInput,"")){
            templateNameInput.setError("Please Enter Template Name");
            templateNameInput.requestFocus();
            return;
        } else if(caption.equals("")) {
            AppUtils.showToast(this,"Please Add Message",Toast.LENGTH_LONG);
            return;
        } else {
            try {
                templateJson = new JSONObject();
                JSONArray buttonsArray = new JSONArray();
                // Empty slots are skipped, but each entry keeps its slot number as its index. If
                // buttons 1 and 3 are set, the array has two entries with indexes 1 and 3.
                if(!button1Type.equals("")){
                    JSONObject button = new JSONObject();
                    try {
                        button.put("index",1);
                        JSONObject type = new JSONObject();
                        type.put("displayText",button1Text);
                        type.put(button1ValueKey,button1Value);
                        button.put(button1Type,type);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    buttonsArray.put(button);
                }
                if(!button2Type.equals("")){
                    JSONObject button = new JSONObject();
                    try {
                        button.put("index",2);
                        JSONObject type = new JSONObject();
                        type.put("displayText",button2Text);
                        type.put(button2ValueKey,button2Value);
                        button.put(button2Type,type);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    buttonsArray.put(button);
                }
                if(!button3Type.equals("")){
                    JSONObject button = new JSONObject();
                    try {
                        button.put("index",3);
                        JSONObject type = new JSONObject();
                        type.put("displayText",button3Text);
                        type.put(button3ValueKey,button3Value);
                        button.put(button3Type,type);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    buttonsArray.put(button);
                }
                // Present even when no slot is set, as an empty array.
                templateJson.put("templateButtons",buttonsArray);
                if(!footer.equals("")) templateJson.put("footer",footer);
                // An attachment switches the text key from "text" to "caption" and adds an "image"
                // object. The real attachment URL travels separately as the "media" form field.
                if(!mediaUrl.equals("")){
                    templateJson.put("caption",caption);
                    JSONObject img = new JSONObject();
                    img.put("url","MYURL");
                    templateJson.put("image",img);
                }else templateJson.put("text",caption);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // templateJson must be complete before this call, because the request's getParams
            // serializes it.
            Log.i("DATA", templateJson.toString());
            TemplateRequest();
        }
    }
    /**
     * If write-storage permission is missing, it requests PERMISSIONS and returns without opening
     * a picker, so the user must tap again after granting. Otherwise it shows a chooser for a
     * content picker, with the gallery pick intent as an extra choice, under request code 200,
     * which onActivityResult handles.
     */
    public void TakePicture(View view) {
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    PERMISSIONS,
                    REQUEST_EXTERNAL_STORAGE
            );
        } else if(permission != PackageManager.PERMISSION_GRANTED) {
            int PERMISSION_CAMERA = 1;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    PERMISSION_CAMERA
            );
        }else {
            Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
            galleryIntent.setType("image/*");

            Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            Intent chooserIntent = Intent.createChooser(galleryIntent,"Select Image");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { intent });
            startActivityForResult(chooserIntent,200);
        }
    }
    /**
     * Shows the progress dialog and posts the template update to the server. Volley runs the
     * request off the main thread and calls both listeners back on the main thread. A new request
     * queue is created on each call.
     */
    public void TemplateRequest(){
        mProgress.show();
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                ServerConstants.TEMPLATES_DATA,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("RESPONSE",response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // getBoolean and getString throw when either key is missing; the catch
                            // then closes the progress dialog and reports it. A refusal shows the
                            // server's message and keeps the edits.
                            boolean res = jsonObject.getBoolean("response");
                            String msg = jsonObject.getString("message");
                            Toast.makeText(getApplicationContext(),res ? "Action Successfully Executed" : msg,Toast.LENGTH_SHORT).show();
                            mProgress.dismiss();
                            // Only an accepted update closes the screen; a refusal keeps the edits
                            // so the user can try again.
                            if (res) {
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
                        // A network or HTTP failure shows a non-cancelable alert whose OK button
                        // closes the screen, which drops any unsaved edits.
                        mProgress.dismiss();
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(EditButtonTemplate.this);
                        alertDialogBuilder.setCancelable(false);
                        alertDialogBuilder.setTitle(getString(R.string.no_internet_title));
                        alertDialogBuilder.setMessage(getString(R.string.no_internet_message));
                        alertDialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                }){
            @Override
            public Map<String, String> getHeaders() {
                return HeaderUtil.getHeaders();
            }

            @Override
            public Map<String, String> getParams() {
                // Volley calls this when it builds the request body, so the fields are read at
                // send time, not when TemplateRequest runs. A missing user code or team id is sent
                // as "".
                Map<String,String> params = AppUtils.mapOf("action","update_template");
                AppUtils.putApiKey(EditButtonTemplate.this,params,"api_key");
                params.put("user_code",prefs.getString("user_code",""));
                params.put("team_id",prefs.getString("team_id",""));
                params.put("ids",templateIds);
                params.put("template_id",templateId);
                params.put("template_name",templateNameInput.getText().toString());
                params.put("media",mediaUrl);
                params.put("file_extension",fileExtension);
                params.put("data",templateJson.toString());
                params.put("close","close");
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }
    /**
     * Takes the extension from the last dot, keeping the dot, stores it in fileExtension as a side
     * effect, and returns a timestamp name with that extension. Example: "cropped.jpg" gives
     * fileExtension ".jpg" and a name shaped yyyyMMdd_HHmmss.jpg. A name without a dot makes
     * lastIndexOf return -1, and substring then throws.
     */
    public String getNameFromURI(File file) {
        String strName = file.getName();
        fileExtension = strName.substring(strName.lastIndexOf("."));
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())+fileExtension;
    }
    /**
     * A result with no intent or no data URI counts as a camera capture and gets the cache-file
     * URI. A result with data counts as a camera capture only if its action is
     * ACTION_IMAGE_CAPTURE; otherwise its own URI is returned.
     */
    public Uri getPickImageResultUri(Intent data) {
        boolean isCamera = true;
        if (data != null && data.getData() != null) {
            String action = data.getAction();
            isCamera = action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
        }
        return isCamera ? getCaptureImageOutputUri() : data.getData();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {

            Uri imageUri = getPickImageResultUri(data);

            CropImage.activity(imageUri)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .start(this);
        }
        if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if(resultCode == RESULT_OK)
            {
                Uri resultUri = result.getUri();
                Log.d("picUri", resultUri.toString());
                // The cropper returns a file URI, so its path can be opened directly as a File.
                File finalFile = new File(resultUri.getPath());
                profilePicture(finalFile);
            }
            else if(resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE)
            {
                Exception error = result.getError();
                Toast.makeText(getApplicationContext(), "File Not Attached, Try again", Toast.LENGTH_SHORT).show();
            }

        }
    }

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
        // Expects TEMPLATE_ID, TEMPLATE_NAME and TEMPLATE_DATA. If TEMPLATE_DATA does not parse,
        // initialData stays null.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            templateId = bundle.getString("TEMPLATE_ID");
            templateName = bundle.getString("TEMPLATE_NAME");
            try {
                initialData = new JSONObject(bundle.getString("TEMPLATE_DATA"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.i("TEMPLATE_ID", templateId);
        Log.i("TEMPLATE_ID", bundle.getString("TEMPLATE_DATA"));
        prefs = getSharedPreferences("TuitionClassManagementSystem", Context.MODE_PRIVATE);
        setTitle("Edit Template");
        mProgress = new ProgressDialog(this);
        mProgress.setTitle("Loading");
        mProgress.setMessage(getResources().getString(R.string.please_wait));
        mStorageRef = FirebaseStorage.getInstance().getReference();

        templateNameInput = findViewById(R.id.template_name_text_input);
        captionView = findViewById(R.id.captionTextView);
        footerView = findViewById(R.id.footerTextView);
        button1TextView = findViewById(R.id.button1TextView);
        button2TextView = findViewById(R.id.button2TextView);
        button3TextView = findViewById(R.id.button3TextView);
        button1ImageView = findViewById(R.id.button1ImageView);
        button2ImageView = findViewById(R.id.button2ImageView);
        button3ImageView = findViewById(R.id.button3ImageView);
        attachmentImageView = findViewById(R.id.attachmentImageView);
        removeAttachmentButton = findViewById(R.id.removeattachmentImageView);
        // The remove icon stays hidden unless the loaded data or an upload provides an attachment.
        removeAttachmentButton.setVisibility(View.GONE);

        templateNameInput.setText(templateName);
        // Keys are applied in order. When both "caption" and "text" are present, "text" wins
        // because it comes later. isNull skips keys that are missing or JSON null. Any exception,
        // including a null initialData, ends up in the empty catch below: loading stops there,
        // values already applied stay, and the rest keep their defaults.
        try {
            if (!initialData.isNull("caption")) {
                captionView.setText(initialData.optString("caption"));
                caption = initialData.optString("caption");
            }
            if (!initialData.isNull("ids")) {
                templateIds = initialData.optString("ids");
            }
            if (!initialData.isNull("text")) {
                caption = initialData.optString("text");
                captionView.setText(initialData.optString("text"));
            }
            if (!initialData.isNull("footer")) {
                footer = initialData.optString("footer");
                footerView.setText(initialData.optString("footer"));
            }
            // optString followed by a re-parse accepts "image" either as a nested object or as a
            // JSON string. A missing "url" throws, which also skips the buttons.
            if (!initialData.isNull("image")) {
                JSONObject image = new JSONObject(initialData.optString("image"));
                mediaUrl = image.getString("url");
                removeAttachmentButton.setVisibility(View.VISIBLE);
                Glide.with(getApplicationContext())
                        .load(mediaUrl)
                        .centerCrop()
                        .placeholder(R.drawable.spinnercom)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(attachmentImageView);
            }
            // Parsed the same way as "image". Each entry fills the slot named by its index, and
            // indexes other than 1 to 3 are ignored. Within one entry, the quick-reply, link and
            // call keys are checked in that order, so if several are present the last one wins. A
            // quick reply loads its "id" as the stored value.
            if (!initialData.isNull("templateButtons")) {
                JSONArray templateButtons = new JSONArray(initialData.optString("templateButtons"));
                int t = templateButtons.length();
                for (int j = 0; j < t; j++) {
                    JSONObject button = templateButtons.getJSONObject(j);
                    JSONObject type;
                    int index = button.getInt("index");
                    if (index == 1) {
                        if (!button.isNull("quickReplyButton")) {
                            button1Type = "quickReplyButton";
                            type = button.getJSONObject(button1Type);
                            button1Text = type.optString("displayText");
                            button1ValueKey = "id";
                            button1Value = type.optString("id");
                            button1TextView.setText(button1Text);
                            button1ImageView.setVisibility(View.GONE);
                        }
                        if (!button.isNull("urlButton")) {
                            button1Type = "urlButton";
                            type = button.getJSONObject(button1Type);
                            button1Text = type.optString("displayText");
                            button1ValueKey = "url";
                            button1Value = type.optString("url");
                            button1TextView.setText(button1Text);
                            button1ImageView.setVisibility(View.VISIBLE);
                            button1ImageView.setImageResource(R.drawable.ic_url);
                        }
                        if (!button.isNull("callButton")) {
                            button1Type = "callButton";
                            type = button.getJSONObject(button1Type);
                            button1Text = type.optString("displayText");
                            button1ValueKey = "phoneNumber";
                            button1Value = type.optString("phoneNumber");
                            button1TextView.setText(button1Text);
                            button1ImageView.setVisibility(View.VISIBLE);
                            button1ImageView.setImageResource(R.drawable.ic_call);
                        }
                    }
                    if (index == 2) {
                        if (!button.isNull("quickReplyButton")) {
                            button2Type = "quickReplyButton";
                            type = button.getJSONObject(button2Type);
                            button2Text = type.optString("displayText");
                            button2ValueKey = "id";
                            button2Value = type.optString("id");
                            button2TextView.setText(button2Text);
                            button2ImageView.setVisibility(View.GONE);
                        }
                        if (!button.isNull("urlButton")) {
                            button2Type = "urlButton";
                            type = button.getJSONObject(button2Type);
                            button2Text = type.optString("displayText");
                            button2ValueKey = "url";
                            button2Value = type.optString("url");
                            button2TextView.setText(button2Text);
                            button2ImageView.setVisibility(View.VISIBLE);
                            button2ImageView.setImageResource(R.drawable.ic_url);
                        }
                        if (!button.isNull("callButton")) {
                            button2Type = "callButton";
                            type = button.getJSONObject(button2Type);
                            button2Text = type.optString("displayText");
                            button2ValueKey = "phoneNumber";
                            button2Value = type.optString("phoneNumber");
                            button2TextView.setText(button2Text);
                            button2ImageView.setVisibility(View.VISIBLE);
                            button2ImageView.setImageResource(R.drawable.ic_call);
                        }
                    }
                    if (index == 3) {
                        if (!button.isNull("quickReplyButton")) {
                            button3Type = "quickReplyButton";
                            type = button.getJSONObject(button3Type);
                            button3Text = type.optString("displayText");
                            button3ValueKey = "id";
                            button3Value = type.optString("id");
                            button3TextView.setText(button3Text);
                            button3ImageView.setVisibility(View.GONE);
                        }
                        if (!button.isNull("urlButton")) {
                            button3Type = "urlButton";
                            type = button.getJSONObject(button3Type);
                            button3Text = type.optString("displayText");
                            button3ValueKey = "url";
                            button3Value = type.optString("url");
                            button3TextView.setText(button3Text);
                            button3ImageView.setVisibility(View.VISIBLE);
                            button3ImageView.setImageResource(R.drawable.ic_url);
                        }
                        if (!button.isNull("callButton")) {
                            button3Type = "callButton";
                            type = button.getJSONObject(button3Type);
                            button3Text = type.optString("displayText");
                            button3ValueKey = "phoneNumber";
                            button3Value = type.optString("phoneNumber");
                            button3TextView.setText(button3Text);
                            button3ImageView.setVisibility(View.VISIBLE);
                            button3ImageView.setImageResource(R.drawable.ic_call);
                        }
                    }

                }
            }
        } catch (Exception e) {

        }
        // Clearing mediaUrl makes SaveButton write "text" and send an empty "media" field. The
        // preview loads the empty URL with the add-media drawable as its placeholder, and the
        // remove icon hides again.
        removeAttachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaUrl = "";
                removeAttachmentButton.setVisibility(View.GONE);
                Glide.with(getApplicationContext())
                        .load(mediaUrl)
                        .centerCrop()
                        .placeholder(R.drawable.add_media)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(attachmentImageView);
            }
        });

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
    /**
     * Uploads the cropped file and then fetches its download URL in a second call. Only then are
     * mediaUrl, the preview and the remove icon updated. The upload's own progress dialog is
     * dismissed either in the download-URL success path or in the upload failure path.
     */
    public void profilePicture(File file) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Uploading");
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.show();
        // getNameFromURI also updates fileExtension here, and that value is later sent as
        // "file_extension".
        StorageReference filepath = mStorageRef.child("MAIN/"+getNameFromURI(file));
        filepath.putFile(Uri.fromFile(file)).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                @SuppressWarnings("VisibleForTests")
                Uri downloadUrl = taskSnapshot.getUploadSessionUri();
                filepath.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri imageUrl) {
                        Log.i("FIREBASE", imageUrl.toString());
                        // From this point, SaveButton writes "caption" and "image" instead of
                        // "text", and getParams sends this URL as "media".
                        mediaUrl = imageUrl.toString();
                        Glide.with(getApplicationContext())
                                .load(mediaUrl)
                                .centerCrop()
                                .placeholder(R.drawable.spinnercom)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .into(attachmentImageView);
                        progressDialog.dismiss();
                        AppUtils.showToast(EditButtonTemplate.this,"File Attached Successfully",Toast.LENGTH_SHORT);
                        removeAttachmentButton.setVisibility(View.VISIBLE);
                    }
                });
            }
        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        Toast.makeText(getApplicationContext(), "File Not Attached, Try again", Toast.LENGTH_SHORT).show();
                        Log.i("FIREBASE", exception.toString());
                        progressDialog.dismiss();
                    }
                });
    }
}
