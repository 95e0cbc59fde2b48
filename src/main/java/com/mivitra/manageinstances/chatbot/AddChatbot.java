/*
 * Collects the settings of a chatbot rule and posts them to the server. On every resume, Request
 * loads the team's templates into the spinner, while the radio groups and spinner write string
 * codes into fields that ChatbotRequest reads later. An optional image is picked, uploaded to
 * Firebase Storage, and its download URL is kept to be posted as media. SaveButton validates the
 * form and then calls ChatbotRequest, which builds its parameters at send time and passes them
 * through saveParams. templatesLoaded is the second hook a subclass can override.
 */
package com.mivitra.manageinstances.chatbot;

import com.mivitra.Server_Configuration.ServerConstants;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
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
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.mivitra.templates.AddButtonTemplate;
import com.mivitra.util.HeaderUtil;
import com.mivitra.whatspromotion.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.mivitra.util.AppUtils;

public class AddChatbot extends AppCompatActivity {
    public SharedPreferences prefs;
    /**
     * "0" means no template has been chosen, and SaveButton refuses a button-type chatbot while it
     * holds this value. Request and the spinner listener replace it with a real template id.
     */
    public String selectedTemplateId = "0";
    /**
     * Set by the key radio group to "1" or "2" and posted as type.
     */
    public String messageType = "1";
    /**
     * Posted as run: "1" for enabled, "0" for disabled.
     */
    public String enabledStatus = "1";
    /**
     * "1" means all, "2" individual and "3" group recipients; posted as send_to.
     */
    public String sendTo = "1";
    /**
     * "1" is a text message and "2" a button template. It decides which field SaveButton requires
     * and is posted as cate.
     */
    public String contentType = "1";
    /**
     * Download URL of the uploaded image, empty when there is none; posted as media.
     */
    public String attachmentUrl = "";
    public String instanceId = "";
    /**
     * Overwritten by getNameFromURI with the picked file's extension, which may be empty.
     */
    public String fileExtension = ".png";
    public ProgressDialog mProgress;
    public LinearLayout textLayout, buttonLayout, attachmentLayout;
    public Spinner buttonsSpinner;
    /**
     * Parallel lists: index i in both describes the same template, so a spinner position maps
     * straight to an id.
     */
    public List<String> templateIds = new ArrayList<>();
    public List<String> templateNames = new ArrayList<>();
    public ImageView attachImageView, removeAttachmentView;
    public RadioGroup messageTypeGroup, statusGroup, keyGroup, sentToGroup;
    public TextInputEditText nameEditText, keywordsEditText, messageEditText;

    public StorageReference mStorageRef;
    /**
     * Request code for the image picker, matched in onActivityResult.
     */
    public static final int SELECT_PICTURES = 0x000C9;

    public static final int REQUEST_EXTERNAL_STORAGE = 0x00002;
    public static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5469;

    /**
     * Opens the button-template creator. On return, onResume reloads the list, so a template
     * created there shows up in the spinner.
     */
    public void AddButton(View view) {
        startActivity(new Intent(this, AddButtonTemplate.class));
    }

    /**
     * Posts the whole form with action "insert_chatbot". A reply with response true toasts
     * success and closes the screen; a refusal shows the server's message and keeps the form.
     */
    public void ChatbotRequest() {
        mProgress.show();

        // Create a new StringRequest and send the chatbot data as post parameters.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, ServerConstants.CHATBOT_DATA,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.i("RESPONSE", response);
                        try {
                            JSONObject obj = new JSONObject(response);
                            // getBoolean and getString throw if either key is missing. That lands
                            // in the catch below, which shows the generic connection error
                            // instead.
                            boolean res = obj.getBoolean("response");
                            String msg = obj.getString("message");
                            Toast.makeText(getApplicationContext(), res ? "Action Successfully Executed" : msg, Toast.LENGTH_SHORT).show();
                            mProgress.dismiss();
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
                    public void onErrorResponse(VolleyError volleyError) {
                        mProgress.dismiss();
                        // Show an error dialog signifying no internet available.
                        AlertDialog.Builder builder = new AlertDialog.Builder(AddChatbot.this);
                        // Not cancelable, so the only way out is OK, which closes the form and
                        // discards everything typed.
                        builder.setCancelable(false);
                        builder.setTitle(getString(R.string.no_internet_title));
                        builder.setMessage(getString(R.string.no_internet_message));
                        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                                dialogInterface.dismiss();
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                return HeaderUtil.getHeaders();
            }

            @Override
            public Map<String, String> getParams() {

                String Text = messageEditText.getText().toString();
                // Trial accounts get a footer. When the stored plan name contains Trial, or no
                // plan is stored (the default is Trial), a message such as Hi becomes Hi, a new
                // line, Sent Via and the stored app link. An empty message, as in a template
                // chatbot, gets no footer.
                if (!Text.equals("") && prefs.getString("user_plan_name", "Trial").contains("Trial")) {
                    String message = "\nSent Via " + prefs.getString("app_link", "https://app.example");
                    Text = Text + message;
                }
                Map<String, String> params = new HashMap<>();
                // Only a comma followed by a single space is collapsed: "sale, offer" becomes
                // "sale,offer", while "sale,  offer" still keeps one space.
                String key = keywordsEditText.getText().toString().replace(", ", ",");
                params.put("action", "insert_chatbot");
                AppUtils.putApiKey(AddChatbot.this, params, "api_key");
                params.put("user_code", prefs.getString("user_code", ""));
                params.put("team_id", prefs.getString("team_id", ""));
                params.put("instance_id", AddChatbot.this.instanceId);
                params.put("name", nameEditText.getText().toString());
                params.put("keywords", key);
                params.put("cate", AddChatbot.this.contentType);
                params.put("template", AddChatbot.this.selectedTemplateId);
                params.put("type", AddChatbot.this.messageType);
                params.put("caption", Text);
                params.put("media", AddChatbot.this.attachmentUrl);
                params.put("run", AddChatbot.this.enabledStatus);
                params.put("file_extension", AddChatbot.this.fileExtension);
                // status is always sent as 1; enabling or disabling the chatbot travels in run
                // instead.
                params.put("status", "1");
                params.put("send_to", AddChatbot.this.sendTo);
                params.put("close", "close");
                // saveParams is applied last, so an override sees the fully built map.
                return saveParams(params);
            }
        };

        // Send the stringRequest to the Volley Requester.
        RequestQueue requestQueue = Volley.newRequestQueue(AddChatbot.this);
        requestQueue.add(stringRequest);
    }

    /**
     * The fields ChatbotRequest posts. The add form sends them as they are; EditChatbot turns
     * them into an update.
     */
    public Map<String, String> saveParams(Map<String, String> params) {
        return params;
    }

    /**
     * Runs after each template load has filled the spinner. The add form keeps the first
     * template; EditChatbot selects the chatbot's own.
     */
    public void templatesLoaded() {
    }

    /**
     * Fetches the team's templates and refills the spinner. It is called from every onResume, so
     * it runs on first display and again after returning from any other screen.
     */
    public void Request() {
        mProgress.show();
        // Create a new StringRequest and send the team as post parameters.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, ServerConstants.TEMPLATES_DATA,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Both lists are cleared before parsing, so repeated loads never append
                        // duplicates. After a failed parse they stay empty.
                        templateIds.clear();
                        templateNames.clear();
                        try {
                            JSONObject obj = new JSONObject(response);
                            boolean res = obj.getBoolean("response");
                            String msg = obj.getString("message");
                            // A false response leaves the spinner untouched; the message is read
                            // but not shown.
                            if (res) {
                                JSONArray templatesArray = obj.optJSONArray("data");
                                for (int i = 0, l = templatesArray.length(); i < l; i++) {
                                    JSONObject template = templatesArray.getJSONObject(i);
                                    String id = template.optString("id");
                                    String name = template.optString("name");
                                    String count = template.optString("count");
                                    templateIds.add(id);
                                    templateNames.add(name);
                                }

                                ArrayAdapter<String> adapter = new ArrayAdapter(AddChatbot.this,
                                        android.R.layout.simple_spinner_item, templateNames);

                                adapter.setDropDownViewResource(R.layout.drpdown_item);
                                AddChatbot.this.buttonsSpinner.setAdapter(adapter);
                                // Each successful load selects the first template again and
                                // discards an earlier spinner choice. With zero templates, the
                                // previous id stays in place.
                                if (templateIds.size() > 0) {
                                    selectedTemplateId = templateIds.get(0);
                                    String selectedTemplateName = templateNames.get(0);
                                }
                                // Called only after the adapter and the default id are set, so an
                                // override can pick another position on top of them.
                                templatesLoaded();
                            }

                            mProgress.dismiss();

                        } catch (JSONException e) {

                            e.printStackTrace();
                            mProgress.dismiss();
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.connection_error_message), Toast.LENGTH_LONG).show();
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        mProgress.dismiss();
                        // Show an error dialog signifying no internet available; retry reruns the request.
                        AlertDialog.Builder builder = new AlertDialog.Builder(AddChatbot.this);
                        builder.setCancelable(false);
                        builder.setTitle(getString(R.string.no_internet_title));
                        builder.setMessage(getString(R.string.no_internet_message));
                        builder.setNegativeButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                AddChatbot.this.Request();
                                dialogInterface.dismiss();
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                return HeaderUtil.getHeaders();
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "get_chatbot");
                // A map keeps one value per key, so this replaces the line above and the request's
                // action is get_templates.
                params.put("action", "get_templates");
                AppUtils.putApiKey(AddChatbot.this, params, "api_key");
                params.put("team_id", AddChatbot.this.prefs.getString("team_id", ""));
                params.put("close", "close");
                return params;
            }
        };

        // Send the stringRequest to the Volley Requester.
        RequestQueue requestQueue = Volley.newRequestQueue(AddChatbot.this);
        requestQueue.add(stringRequest);
    }

    public void SaveButton(View view) {

        // Checks run in order and stop at the first problem. That field gets an error and focus,
        // and nothing is sent.
        if (AppUtils.textEquals(nameEditText, "")) {
            nameEditText.setError("Please Enter Name");
            nameEditText.requestFocus();

        } else if (AppUtils.textEquals(keywordsEditText, "")) {
            keywordsEditText.setError("Please Enter Keywords");
            keywordsEditText.requestFocus();

        } else {
            // A text chatbot needs a message. A button chatbot needs a selected template instead,
            // and its message box is hidden.
            if (contentType.equals("1")) {
                if (AppUtils.textEquals(messageEditText, "")) {
                    messageEditText.setError("Please Enter Message");
                    messageEditText.requestFocus();
                } else {
                    ChatbotRequest();
                }
            } else {
                if (selectedTemplateId.equals("0")){
                    AppUtils.showToast(this, "Please select template if nt found create new", Toast.LENGTH_LONG);
                }else{
                    ChatbotRequest();
                }

            }

        }


    }

    public void TakePicture(View view) {

        // Only write access is checked, yet both storage permissions are requested. When write
        // access is missing, this call only asks and returns; the picker opens on a later tap once
        // access exists.
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        } else if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*"});
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_PICTURES);
        }
    }

    /**
     * Besides returning a storage name, this sets fileExtension, which ChatbotRequest posts as
     * file_extension. It therefore runs before the upload and before any save.
     */
    public String getNameFromURI(Uri uri) {
        // Reads the provider's display name from the first row of the result.
        Cursor c = getContentResolver().query(uri, null, null, null, null);
        c.moveToFirst();
        String name = c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        c.close();
        // a name without a dot has no extension
        AddChatbot.this.fileExtension = name.contains(".") ? name.substring(name.lastIndexOf(".")) : "";
        // For photo.final.jpg, lastIndexOf takes the last dot, giving .jpg and a name shaped like
        // yyyyMMdd_HHmmss.jpg. Two picks within the same second produce the same name.
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + AddChatbot.this.fileExtension;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and other request codes fall through without any change.
        if (requestCode == SELECT_PICTURES && resultCode == RESULT_OK) {
            if (data.getClipData() != null) {
                int count = data.getClipData().getItemCount();
            } else
                if (data.getData() != null) {
                    final ProgressDialog progressDialog;
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setTitle("Uploading");
                    progressDialog.setMessage(getResources().getString(R.string.please_wait));
                    progressDialog.show();

                    Uri imageUri = data.getData();
                    // The file is stored under MAIN/ with the timestamp name, so media carries a
                    // download URL rather than a local content URI.
                    StorageReference storageRef = mStorageRef.child("MAIN/" + getNameFromURI(imageUri));
                    storageRef.putFile(imageUri)
                            .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                @Override
                                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                    Uri downloadUrl = taskSnapshot.getUploadSessionUri();
                                    // The download URL is a second request made only after the
                                    // upload succeeds. attachmentUrl and the preview change only
                                    // once it arrives.
                                    storageRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {

                                        @Override
                                        public void onSuccess(Uri uri) {
                                            // Got the download URL
                                            progressDialog.dismiss();
                                            Toast.makeText(getApplicationContext(), "File Attached Successfully", Toast.LENGTH_SHORT).show();
                                            Log.i("FIREBASE", uri.toString());
                                            attachmentUrl = uri.toString();
                                            attachmentLayout.setVisibility(View.VISIBLE);
                                            // Both caches are bypassed so a fresh upload never
                                            // shows a previously loaded image.
                                            Glide.with(getApplicationContext()).load(attachmentUrl).centerCrop().placeholder(R.drawable.ic_add_a_photo_black).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(attachImageView);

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
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_chatbot);

        try {
            // Show Home Button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            Log.e("SearchActivity Toolbar", "You have got a NULL POINTER EXCEPTION");
        }

        // INSTANCE_ID comes from the launching intent. Without extras it stays empty and is posted
        // empty.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            instanceId = bundle.getString("INSTANCE_ID");
        }

        setTitle("Add New Chatbot");

        mProgress = new ProgressDialog(this);
        mProgress.setTitle("Loading");
        mProgress.setMessage(getResources().getString(R.string.please_wait));
        // Root of the default Firebase Storage bucket; onActivityResult uploads beneath it.
        mStorageRef = FirebaseStorage.getInstance().getReference();

        prefs = getSharedPreferences("TuitionClassManagementSystem",
                Context.MODE_PRIVATE);

        nameEditText = (TextInputEditText) findViewById(R.id.name_edit_text);
        keywordsEditText = (TextInputEditText) findViewById(R.id.keywords_edit_text);
        messageEditText = (TextInputEditText) findViewById(R.id.message_edit_text);
        messageTypeGroup = (RadioGroup) findViewById(R.id.messageTypeRG);
        sentToGroup = (RadioGroup) findViewById(R.id.sentToRG);
        statusGroup = (RadioGroup) findViewById(R.id.statusRG);
        keyGroup = (RadioGroup) findViewById(R.id.keyRG);
        attachImageView = (ImageView) findViewById(R.id.attachImageButton);
        buttonsSpinner = (Spinner) findViewById(R.id.buttonsSpinner);
        removeAttachmentView = (ImageView) findViewById(R.id.removeattachmentImageView);
        attachmentLayout = (LinearLayout) findViewById(R.id.attachmentLayout);
        textLayout = (LinearLayout) findViewById(R.id.textLayout);
        buttonLayout = (LinearLayout) findViewById(R.id.buttonLayout);

        // The form starts in text mode, matching contentType "1", and hides the attachment row
        // until an upload finishes.
        buttonLayout.setVisibility(View.GONE);
        attachmentLayout.setVisibility(View.GONE);

        buttonsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions line up with templateIds because the ids and the adapter's names are
                // filled by the same loop.
                selectedTemplateId = templateIds.get(position);
                String selectedTemplateName = templateNames.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        messageTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedRadioButtonID) {
                // Switching type only toggles which inputs are visible. The message text and
                // template id keep their values, and both are still posted.
                if (R.id.textRB == checkedRadioButtonID) {
                    contentType = "1";
                    textLayout.setVisibility(View.VISIBLE);
                    buttonLayout.setVisibility(View.GONE);
                } else if (R.id.buttonRB == checkedRadioButtonID) {
                    contentType = "2";
                    textLayout.setVisibility(View.GONE);
                    buttonLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        sentToGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedRadioButtonID) {
                if (R.id.allRB == checkedRadioButtonID) {
                    sendTo = "1";
                } else if (R.id.individualRB == checkedRadioButtonID) {
                    sendTo = "2";
                } else if (R.id.groupRB == checkedRadioButtonID) {
                    sendTo = "3";
                }
            }
        });

        statusGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedRadioButtonID) {
                if (R.id.enableRB == checkedRadioButtonID) {
                    enabledStatus = "1";
                } else if (R.id.disableRB == checkedRadioButtonID) {
                    enabledStatus = "0";
                }
            }
        });

        keyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedRadioButtonID) {
                if (R.id.key1RB == checkedRadioButtonID) {
                    messageType = "1";
                } else if (R.id.key2RB == checkedRadioButtonID) {
                    messageType = "2";
                }
            }
        });

        removeAttachmentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clearing the URL makes ChatbotRequest post an empty media value. Nothing here
                // removes the file already uploaded.
                attachmentUrl = "";
                attachmentLayout.setVisibility(View.GONE);
                Glide.with(getApplicationContext()).load(AddChatbot.this.attachmentUrl).centerCrop().placeholder(R.drawable.ic_add_a_photo_black).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(attachImageView);

            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up closes the form without saving anything.
        if (id == android.R.id.home) {
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume picks up templates created while this screen was in the
        // background.
        Request();
    }
}
