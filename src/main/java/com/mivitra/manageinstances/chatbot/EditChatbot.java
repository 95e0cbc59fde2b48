/*
 * AddChatbot's form filled from the CHATBOT_DATA extra (the chatbot's JSON from get_chatbot) and
 * saved as update_chatbot of CHATBOT_ID, with the same fields as insert_chatbot.
 */
package com.mivitra.manageinstances.chatbot;

import android.os.Bundle;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.mivitra.whatspromotion.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditChatbot extends AddChatbot {

    public String chatbotId = "";
    /**
     * The chatbot's template, selected again each time the template list loads.
     */
    public String savedTemplateId = "0";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Edit Chatbot");

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            chatbotId = bundle.getString("CHATBOT_ID", "");
            try {
                fillForm(new JSONObject(bundle.getString("CHATBOT_DATA", "{}")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checking a radio button runs AddChatbot's listeners, which set the codes and the layouts.
     */
    public void fillForm(JSONObject data) {
        // ChatbotList passes no INSTANCE_ID; the chatbot's own row carries it.
        instanceId = data.optString("instance_id");
        nameEditText.setText(data.optString("name"));
        keywordsEditText.setText(data.optString("keywords"));

        // A trial save appended this footer; it is taken off so the next save does not add a
        // second one.
        String caption = data.optString("caption");
        String footer = "\nSent Via " + prefs.getString("app_link", "https://app.example");
        if (caption.endsWith(footer)) {
            caption = caption.substring(0, caption.length() - footer.length());
        }
        messageEditText.setText(caption);

        messageTypeGroup.check(data.optString("cate").equals("2") ? R.id.buttonRB : R.id.textRB);
        keyGroup.check(data.optString("type").equals("2") ? R.id.key2RB : R.id.key1RB);
        statusGroup.check(data.optString("run").equals("0") ? R.id.disableRB : R.id.enableRB);
        if (data.optString("send_to").equals("2")) {
            sentToGroup.check(R.id.individualRB);
        } else if (data.optString("send_to").equals("3")) {
            sentToGroup.check(R.id.groupRB);
        } else {
            sentToGroup.check(R.id.allRB);
        }

        savedTemplateId = data.optString("template", "0");
        selectedTemplateId = savedTemplateId;

        attachmentUrl = data.optString("media");
        if (!attachmentUrl.equals("")) {
            fileExtension = data.optString("file_extension", fileExtension);
            attachmentLayout.setVisibility(View.VISIBLE);
            Glide.with(getApplicationContext()).load(attachmentUrl).centerCrop().placeholder(R.drawable.ic_add_a_photo_black).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(attachImageView);
        }
    }

    @Override
    public void templatesLoaded() {
        int position = templateIds.indexOf(savedTemplateId);
        if (position >= 0) {
            buttonsSpinner.setSelection(position);
            selectedTemplateId = savedTemplateId;
        }
    }

    @Override
    public Map<String, String> saveParams(Map<String, String> params) {
        params.put("action", "update_chatbot");
        params.put("chatbot_id", chatbotId);
        return params;
    }
}
