/*
 * Shows the chatbots of one instance, loaded from a server endpoint, and lets the user search,
 * add, edit or delete them. Each time the screen resumes, Request posts a get_chatbot action and
 * rebuilds two parallel stores from the reply: the row models behind the list adapter, and each
 * chatbot's raw JSON keyed by id. Tapping a row records its id in selectedChatbotId and opens an
 * options dialog. From there, edit hands that chatbot's stored JSON to the edit screen, and a long
 * press on delete posts delete_chatbot. The delete reply carries the refreshed list, which is
 * parsed the same way. All requests share one Volley queue, which is stopped when the screen is
 * destroyed.
 */
package com.mivitra.manageinstances.chatbot;

import com.mivitra.Server_Configuration.ServerConstants;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.mivitra.list_View_Adapter.ChatbotListModel;
import com.mivitra.list_View_Adapter.ChatbotListViewAdapter;
import com.mivitra.util.HeaderUtil;
import com.mivitra.whatspromotion.BaseActivity;
import com.mivitra.whatspromotion.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dimorinny.floatingtextbutton.FloatingTextButton;

import com.mivitra.util.AppUtils;

/**
 * Also acts as the list's item-click listener, so row taps arrive in onItemClick.
 */
public class ChatbotList extends BaseActivity implements AdapterView.OnItemClickListener {

    public static final String TAG = "ChatbotList";
    public LinearLayout placeHolderLayout;
    public ListView listView;
    /**
     * Backing list for the adapter. The same object is handed to every adapter this screen
     * creates, so it is cleared and refilled in place rather than replaced.
     */
    public ArrayList<ChatbotListModel> chatbotItems = new ArrayList<>();
    public ChatbotListViewAdapter chatbotAdapter;
    public SharedPreferences preferences;
    public ProgressDialog mProgress;
    /**
     * Set only by onItemClick from the tapped row's id text. The edit and delete actions read it
     * afterwards, and it stays empty until a row has been tapped.
     */
    public String selectedChatbotId = "";
    /**
     * Stays empty when the intent has no extras. It is sent with both requests and forwarded to
     * the add screen.
     */
    public String instanceId = "";
    /**
     * Maps each chatbot id to the full JSON text of its entry. If two entries share an id, the
     * later one wins here while the list keeps both rows.
     */
    public HashMap<String, String> chatbotJsonById = new HashMap<>();
    /** One queue for the screen's requests, stopped when the screen is destroyed. */
    public RequestQueue requestQueue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatbot_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Bundle.getString returns null when the key is absent, so a bundle without
            // INSTANCE_ID leaves null here rather than empty.
            instanceId = bundle.getString("INSTANCE_ID");
        }

        setTitle("Chatbot List");
        // Supplies team_id for every request body, defaulting to an empty string when it was never
        // stored.
        preferences = getSharedPreferences("TuitionClassManagementSystem", MODE_PRIVATE);

        mProgress = new ProgressDialog(this);
        mProgress.setTitle("Loading");
        mProgress.setMessage(getResources().getString(R.string.please_wait));
        // Must exist before onResume, the first caller of Request. onCreate always runs before
        // onResume, so this holds.
        requestQueue = Volley.newRequestQueue(this);

        try {
            // getSupportActionBar can return null, and the catch keeps the screen usable without
            // an up arrow in that case.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException npe) {
            Log.e("SearchActivity Toolbar", "You have got a NULL POINTER EXCEPTION");
        }

        placeHolderLayout = (LinearLayout) findViewById(R.id.placeHolderLayout);

        listView = (ListView) findViewById(R.id.chatbotListview);
        // Starts empty. Rows only appear after the first successful Request, which replaces this
        // adapter.
        chatbotAdapter = new ChatbotListViewAdapter(ChatbotList.this, chatbotItems);
        listView.setAdapter(chatbotAdapter);
        listView.setOnItemClickListener(this);

        FloatingTextButton floatingActionButton = findViewById(R.id.add_button);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No refresh is wired to the add screen's result here. The new chatbot shows up
                // because onResume reloads the list when this screen returns to the front.
                Intent addIntent = new Intent(ChatbotList.this, AddChatbot.class);
                addIntent.putExtra("INSTANCE_ID", instanceId);
                startActivity(addIntent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.search_menu, menu);

        // The search view's action view is looked up on the menu item, so the menu layout must
        // give that item a SearchView.
        androidx.appcompat.widget.SearchView searchView = (androidx.appcompat.widget.SearchView) menu.findItem(R.id.search_items).getActionView();
        searchView.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Reads the field on each keystroke, so it always filters whichever adapter
                // Request installed last. Returning false leaves default handling in place.
                chatbotAdapter.getFilter().filter(newText);
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with code 10 and RESULT_OK triggers a reload. Other codes and canceled results
        // change nothing.
        if (requestCode == 10) {
            if (resultCode == RESULT_OK) {
                Request();
            }
        }
    }

    /**
     * Shows the progress dialog and queues one POST. Every path through the response and error
     * listeners dismisses the dialog again.
     */
    public void Request() {
        mProgress.show();

        StringRequest mainRequest = new StringRequest(Request.Method.POST, ServerConstants.CHATBOT_DATA,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.i("MyGroups", response);
                        try {
                            JSONObject object = new JSONObject(response);
                            // getBoolean and getString throw when these keys are missing or of the
                            // wrong type, which sends the reply to the connection-error toast
                            // below.
                            boolean isDone = object.getBoolean("response");
                            String errorMessage = object.getString("message");

                            if (isDone) {
                                // Both collections are cleared before a good reply is parsed, so
                                // the list and the map always hold entries from the same response
                                // and never mix old and new rows; a refused or broken reply keeps
                                // the rows shown.
                                chatbotItems.clear();
                                chatbotJsonById.clear();
                                JSONArray jsonArray = object.optJSONArray("data");
                                int len = jsonArray.length();
                                for (int i = 0; i < len; i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    String itemId = jsonObject.optString("id");
                                    String title = jsonObject.optString("name");
                                    String keywords = jsonObject.optString("keywords");

                                    // A "run" value of exactly "1" gives ACTIVE. Anything else,
                                    // such as "0", "true" or a missing key (optString yields ""),
                                    // gives INACTIVE.
                                    String status = "INACTIVE";
                                    if (jsonObject.optString("run").equals("1")) {
                                        status = "ACTIVE";
                                    }

                                    String closed = "";

                                    // Keeps the whole entry as text so the edit screen receives
                                    // every field, not only the few shown in the row.
                                    chatbotJsonById.put(itemId, jsonObject.toString());

                                    chatbotItems.add(new ChatbotListModel(itemId, title, keywords, status, closed));
                                }

                                // A fresh adapter replaces the earlier one so the view and the
                                // search filter both work on the reloaded rows.
                                chatbotAdapter = new ChatbotListViewAdapter(ChatbotList.this, chatbotItems);
                                listView.setAdapter(chatbotAdapter);
                                listView.invalidateViews();
                                listView.refreshDrawableState();

                                mProgress.dismiss();

                                // Counts after the rebuild. For example, a reply whose data array
                                // is empty gives a count of 0 and shows the placeholder instead of
                                // an empty list.
                                if (chatbotAdapter.getCount() > 0) {
                                    placeHolderLayout.setVisibility(View.GONE);
                                } else {
                                    placeHolderLayout.setVisibility(View.VISIBLE);
                                }

                            }

                            // Reached by a reply with response false as well. That path dismisses
                            // the dialog and leaves the list untouched.
                            mProgress.dismiss();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            mProgress.dismiss();
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.connection_error_message), Toast.LENGTH_LONG).show();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                mProgress.dismiss();
                // Called for Volley failures such as no connection, a timeout or an error status,
                // not for replies that parse but report false.
                androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(ChatbotList.this);
                alert.setCancelable(false);
                alert.setTitle(getString(R.string.no_internet_title));
                alert.setMessage(getString(R.string.no_internet_message));
                // The alert cannot be cancelled, so Retry is the only way out. It sends a fresh
                // request through the same queue, and the same alert appears again if that request
                // also fails.
                alert.setNegativeButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Request();
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = alert.create();
                dialog.show();

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // The same header set is used by both requests on this screen.
                return HeaderUtil.getHeaders();
            }

            @Override
            public Map<String, String> getParams() {
                // Builds the form body: the get_chatbot action, the API key under "api_key",
                // team_id, instance_id and a fixed close flag.
                Map<String, String> params = AppUtils.mapOf("action", "get_chatbot");
                AppUtils.putApiKey(ChatbotList.this, params, "api_key");
                params.put("team_id", preferences.getString("team_id", ""));
                params.put("instance_id", instanceId);
                params.put("close", "close");
                return params;
            }
        };

        // Volley delivers both listeners on the main thread, so the views and fields above are
        // touched from one thread only.
        requestQueue.add(mainRequest);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow simply closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {

        super.onResume();
        // Runs on the first display and on every return to this screen, for example from the add
        // or edit screens, so the list is reloaded each time.
        Request();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The id is read from the tapped row's own view rather than indexed into chatbotItems. It
        // therefore matches what is shown even while a search filter has reordered or hidden rows.
        TextView chatbotIdTextView = (TextView)view.findViewById(R.id.chatbotIdTextView);
        TextView chatbotNameTextView = (TextView)view.findViewById(R.id.chatbotNameTextView);
        TextView statusTextView = (TextView)view.findViewById(R.id.statusTextView);

        selectedChatbotId = chatbotIdTextView.getText().toString();
        String chatbotName = chatbotNameTextView.getText().toString();

        MoreOptionDialog();
    }

    /**
     * Builds a new dialog on each call. Its buttons act on selectedChatbotId as it stood when the
     * row was tapped.
     */
    public void MoreOptionDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside taps do nothing, so the close icon, edit, or a long press on delete are
        // the only ways to dismiss it.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_chatbot_more_option);

        ImageView closeImageView = (ImageView) dialog.findViewById(R.id.closeImageView);
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button editTemplateButton = (Button) dialog.findViewById(R.id.editTemplateButton);
        editTemplateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent editIntent = new Intent(ChatbotList.this, EditChatbot.class);
                editIntent.putExtra("CHATBOT_ID", selectedChatbotId);
                // Passes the JSON stored for the selected id. If the id is missing from the map,
                // this extra is null.
                editIntent.putExtra("CHATBOT_DATA", chatbotJsonById.get(selectedChatbotId));
                startActivity(editIntent);
            }
        });

        Button deleteTemplateButton = (Button) dialog.findViewById(R.id.deleteTemplateButton);
        deleteTemplateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain tap only shows a hint, which guards against deleting by accident.
                AppUtils.showToast(ChatbotList.this, "Long Press to Delete", Toast.LENGTH_SHORT);
            }
        });
        deleteTemplateButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the plain-click hint does not also
                // fire after the delete starts.
                dialog.dismiss();
                DeleteRequest();
                return true;
            }
        });

        Window window = dialog.getWindow();
        // The window is resized after the content is set so the dialog spans the screen width. The
        // transparent background lets the layout draw its own shape.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();

    }

    /**
     * Posts delete_chatbot to the same endpoint. A successful reply carries the remaining chatbots
     * and is parsed into the list exactly as in Request.
     */
    public void DeleteRequest() {
        mProgress.show();

        StringRequest mainRequest = new StringRequest(Request.Method.POST, ServerConstants.CHATBOT_DATA,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.i("MyGroups", response);
                        try {
                            JSONObject object = new JSONObject(response);
                            boolean isDone = object.getBoolean("response");
                            String errorMessage = object.getString("message");

                            if (isDone) {
                                chatbotItems.clear();
                                chatbotJsonById.clear();
                                JSONArray jsonArray = object.optJSONArray("data");
                                int len = jsonArray.length();
                                for (int i = 0; i < len; i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    String itemId = jsonObject.optString("id");
                                    String title = jsonObject.optString("name");
                                    String keywords = jsonObject.optString("keywords");

                                    String status = "INACTIVE";
                                    if (jsonObject.optString("run").equals("1")) {
                                        status = "ACTIVE";
                                    }

                                    String closed = "";

                                    chatbotJsonById.put(itemId, jsonObject.toString());

                                    chatbotItems.add(new ChatbotListModel(itemId, title, keywords, status, closed));
                                }

                                chatbotAdapter = new ChatbotListViewAdapter(ChatbotList.this, chatbotItems);
                                listView.setAdapter(chatbotAdapter);
                                listView.invalidateViews();
                                listView.refreshDrawableState();

                                mProgress.dismiss();

                                if (chatbotAdapter.getCount() > 0) {
                                    placeHolderLayout.setVisibility(View.GONE);
                                } else {
                                    placeHolderLayout.setVisibility(View.VISIBLE);
                                }

                            }

                            // Shown for both outcomes: a fixed success text when response is true,
                            // otherwise the server's own message.
                            Toast.makeText(getApplicationContext(), isDone ? "Action Successfully Executed" : errorMessage, Toast.LENGTH_SHORT).show();

                            mProgress.dismiss();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            mProgress.dismiss();
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.connection_error_message), Toast.LENGTH_LONG).show();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                mProgress.dismiss();
                androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(ChatbotList.this);
                alert.setCancelable(false);
                alert.setTitle(getString(R.string.no_internet_title));
                alert.setMessage(getString(R.string.no_internet_message));
                // Unlike Request, this failure offers no retry, and its only button closes the
                // whole screen.
                alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = alert.create();
                dialog.show();

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return HeaderUtil.getHeaders();
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = AppUtils.mapOf("action", "delete_chatbot");
                AppUtils.putApiKey(ChatbotList.this, params, "api_key");
                params.put("team_id", preferences.getString("team_id", ""));
                // Read when Volley builds the request body, using whichever id was selected when
                // the dialog's delete was triggered.
                params.put("chatbot_id", selectedChatbotId);
                params.put("instance_id", instanceId);
                params.put("close", "close");
                return params;
            }
        };

        requestQueue.add(mainRequest);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers when the screen goes away, so no queued requests are sent
        // after this point.
        requestQueue.stop();
    }

}
