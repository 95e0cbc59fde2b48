/*
 * Robolectric tests that drive an account's chatbot screens the way a user would, while a backend
 * reached through post() seeds chatbots and reads back what was saved. chatbots() walks from the
 * main screen to the accounts list, then to the single account's details and its ChatbotList, and
 * keeps that list's controller in the list field. back(), insert() and stored() read that field,
 * and insert and stored use its instanceId, so each test calls chatbots() first. insert() mirrors
 * the add form with defaults the caller can override, and stored() returns get_chatbot's data
 * array. options(), edit() and add() open the dialog or screen reached from a row or from the add
 * button.
 */
package com.mivitra.manageinstances.chatbot;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.mivitra.AppTestBase;
import com.mivitra.manageinstances.InstanceDetails;
import com.mivitra.manageinstances.ManageInstances;
import com.mivitra.whatspromotion.MainScreen;
import com.mivitra.whatspromotion.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatbotsTest extends AppTestBase {
    /**
     * Controller of the ChatbotList opened by chatbots(). It stays null until then, and back()
     * pauses and resumes it to make the list reload.
     */
    private ActivityController<ChatbotList> list;

    private static String team() {
        return prefs().getString("team_id", "");
    }

    /** A new team with a linked account: main screen, the account, its chatbots. */
    private ChatbotList chatbots() throws Exception {
        MainScreen main = mainScreen();
        // This is asked before the accounts screen opens, so the list it loads holds the one
        // account row that the settle condition below counts.
        post("sessions.php", "action", "get_instance_id", "team_id", team(), "access_token", prefs().getString("access_token", ""));
        main.ManageInstances(null);
        ManageInstances accounts = next(main, ManageInstances.class);
        settle(() -> accounts.instancesLayout.getChildCount() == 1);
        // Tapping the row's details view starts InstanceDetails, and its Chatbots button then
        // starts the chatbot list.
        accounts.instancesLayout.getChildAt(0).findViewById(R.id.moredetialsLL).performClick();
        InstanceDetails details = next(accounts, InstanceDetails.class);
        details.Chatbots(null);
        // Robolectric only records the intent that was started, so the list is built from it here.
        // Keeping the controller lets back() drive the list's lifecycle later.
        list = Robolectric.buildActivity(ChatbotList.class, shadowOf(details).getNextStartedActivity()).setup();
        settle(() -> !list.get().mProgress.isShowing());
        return list.get();
    }

    /** Back on the list: it reloads. */
    private ChatbotList back() {
        // Pausing and resuming plays the return from another screen. The list reloads on resume,
        // and the settle condition is that its progress dialog has closed again.
        list.pause().resume();
        settle(() -> !list.get().mProgress.isShowing());
        return list.get();
    }

    /** Saves a chatbot as AddChatbot's form would. */
    private void insert(String... fields) throws Exception {
        // Keys and values alternate. The defaults give a text reply (cate 1, template 0) with type
        // 1, send_to 1, run and status 1, and no caption or media. The caller's pairs are appended
        // after these, and the tests rely on a repeated key taking the later value, as run 0
        // showing INACTIVE proves.
        String[] form = {"action", "insert_chatbot", "user_code", prefs().getString("user_code", ""), "team_id", team(),
                "instance_id", list.get().instanceId, "cate", "1", "template", "0", "type", "1", "caption", "",
                "media", "", "run", "1", "file_extension", ".png", "status", "1", "send_to", "1"};
        // There are 26 default entries plus the caller's; for name, Greeting, keywords, hi,hello,
        // run, 1 that makes 26 + 6 = 32 strings.
        String[] all = new String[form.length + fields.length];
        System.arraycopy(form, 0, all, 0, form.length);
        System.arraycopy(fields, 0, all, form.length, fields.length);
        post("manage_chatbot.php", all);
    }

    /** The account's chatbots as get_chatbot hands them back. */
    private JSONArray stored() throws Exception {
        // The account is taken from the open list's instanceId, so chatbots() must have run before
        // this.
        return new JSONObject(post("manage_chatbot.php", "action", "get_chatbot", "team_id", team(),
                "instance_id", list.get().instanceId)).getJSONArray("data");
    }

    /**
     * The suffix that a trial-plan reply caption carries: a newline, the words Sent Via and the
     * stored app_link.
     */
    private static String footer() {
        return "\nSent Via " + prefs().getString("app_link", "");
    }

    private static View row(ChatbotList screen, int position) {
        // Asks the adapter for a fresh row view (null convertView) so the row's text can be read
        // without layout. The position counts in the adapter's current items, which may be
        // filtered.
        return screen.listView.getAdapter().getView(position, null, screen.listView);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the row: the options dialog. */
    private static Dialog options(ChatbotList screen, int position) {
        // The click goes through the list's item-click listener with the freshly built row, so the
        // latest dialog is the one that listener shows.
        screen.listView.performItemClick(row(screen, position), position, 0);
        return ShadowDialog.getLatestDialog();
    }

    private static EditChatbot edit(ChatbotList screen, int position) {
        options(screen, position).findViewById(R.id.editTemplateButton).performClick();
        EditChatbot edit = next(screen, EditChatbot.class);
        // The edit screen loads the chatbot before its form can be read, so the settle condition
        // is that its progress dialog has closed.
        settle(() -> !edit.mProgress.isShowing());
        return edit;
    }

    private static AddChatbot add(ChatbotList screen) {
        screen.findViewById(R.id.add_button).performClick();
        AddChatbot add = next(screen, AddChatbot.class);
        settle(() -> !add.mProgress.isShowing());
        return add;
    }

    /**
     * Stores a template for the team and returns its id. The id is taken from the last entry
     * get_templates returns, which the test treats as the one just added.
     */
    private static String template(String name) throws Exception {
        post("manage_templates.php", "action", "insert_template", "user_code", prefs().getString("user_code", ""),
                "team_id", team(), "template_name", name, "cate", "2", "type", "0", "data", "{}", "media", "",
                "file_extension", ".png");
        JSONArray templates = new JSONObject(post("manage_templates.php", "action", "get_templates", "team_id", team()))
                .getJSONArray("data");
        return templates.getJSONObject(templates.length() - 1).getString("id");
    }

    @Test
    public void theListShowsTheChatbotsFiltersByNameAndDeletesOnLongPress() throws Exception {
        ChatbotList screen = chatbots();
        // A new team starts with no chatbots, so the empty-list placeholder shows.
        assertEquals(View.VISIBLE, screen.placeHolderLayout.getVisibility());
        insert("name", "Greeting", "keywords", "hi,hello", "run", "1");
        insert("name", "Opening hours", "keywords", "open,timing", "run", "0");
        // The inserts went straight to the backend, so the list must reload to show them. Rows
        // keep insert order, and run 1 or 0 reads ACTIVE or INACTIVE.
        screen = back();
        assertEquals(View.GONE, screen.placeHolderLayout.getVisibility());
        assertEquals("Greeting hi,hello ACTIVE", text(row(screen, 0), R.id.chatbotNameTextView) + " "
                + text(row(screen, 0), R.id.keywordTextView) + " " + text(row(screen, 0), R.id.statusTextView));
        assertEquals("Opening hours open,timing INACTIVE", text(row(screen, 1), R.id.chatbotNameTextView) + " "
                + text(row(screen, 1), R.id.keywordTextView) + " " + text(row(screen, 1), R.id.statusTextView));

        // The search item is on the toolbar menu. Its query matches ignoring case: HOU finds
        // Opening hours.
        MenuItem search = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search_items);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("HOU", false);
        // screen is reassigned above, so the lambdas need this effectively final copy.
        ChatbotList filtered = screen;
        settle(() -> filtered.listView.getAdapter().getCount() == 1);
        assertEquals("Opening hours", text(row(screen, 0), R.id.chatbotNameTextView));

        // a tap only tells how to delete; the long press deletes the row tapped in the filtered list
        Dialog options = options(screen, 0);
        options.findViewById(R.id.deleteTemplateButton).performClick();
        assertEquals("Long Press to Delete", toast());
        // The tap deleted nothing: both chatbots are still stored.
        assertEquals(2, stored().length());
        // Row 0 of the filtered list is Opening hours, so that is the chatbot deleted. Greeting is
        // left both on screen and in storage.
        options.findViewById(R.id.deleteTemplateButton).performLongClick();
        settle(() -> !filtered.mProgress.isShowing());
        assertEquals("Action Successfully Executed", toast());
        assertEquals(1, screen.listView.getAdapter().getCount());
        assertEquals("Greeting", text(row(screen, 0), R.id.chatbotNameTextView));
        assertEquals("Greeting", stored().getJSONObject(0).getString("name"));

        // a chatbot deleted meanwhile: the refusal shows and the row stays
        post("manage_chatbot.php", "action", "delete_chatbot", "team_id", team(), "chatbot_id", stored().getJSONObject(0).getString("id"),
                "instance_id", screen.instanceId);
        options(screen, 0).findViewById(R.id.deleteTemplateButton).performLongClick();
        settle(() -> !filtered.mProgress.isShowing());
        assertEquals("Unknown chatbot", toast());
        assertEquals("Greeting", text(row(screen, 0), R.id.chatbotNameTextView));
    }

    @Test
    public void addingAChatbotSendsTheFormAndTheListShowsIt() throws Exception {
        // The three radio buttons pick type 2, send_to 2 and run 0, as the stored values checked
        // below confirm.
        AddChatbot add = add(chatbots());
        add.nameEditText.setText("Greeting");
        add.keywordsEditText.setText("hi, hello");
        add.messageEditText.setText("Welcome to Asha Sarees");
        add.findViewById(R.id.key2RB).performClick();
        add.findViewById(R.id.individualRB).performClick();
        add.findViewById(R.id.disableRB).performClick();

        // the picked image goes to the storage, and its address goes with the form
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        add.TakePicture(null);
        Intent chooser = shadowOf(add).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://com.example.photos/42");
        // The content resolver gets a one-column cursor holding the display name the app reads to
        // name the file and find its extension.
        RoboCursor name = new RoboCursor();
        name.setColumnNames(Arrays.asList(OpenableColumns.DISPLAY_NAME));
        // a name with no extension is taken too; the next pick replaces it
        name.setResults(new Object[][] {{"scan"}});
        shadowOf(add.getContentResolver()).setCursor(picked, name);
        // Three known bytes are the file's content; the stored media file is later checked to be
        // three bytes long.
        shadowOf(add.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        shadowOf(add).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        settle(() -> add.attachmentLayout.getVisibility() == View.VISIBLE);
        // A display name without a dot gives an empty extension, yet the attachment is still saved
        // and its address is kept in attachmentUrl.
        assertEquals("", add.fileExtension);
        String scan = add.attachmentUrl;
        name.setResults(new Object[][] {{"shop.jpg"}});
        // A fresh stream is registered so the second pick has its own three bytes. The settle
        // condition is that attachmentUrl has moved away from the first pick's value.
        shadowOf(add.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        shadowOf(add).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        settle(() -> !add.attachmentUrl.equals(scan));
        assertEquals("File Attached Successfully", toast());

        add.SaveButton(null);
        settle(add::isFinishing);
        assertEquals("Action Successfully Executed", toast());
        ChatbotList screen = back();
        // The keywords typed as hi, hello come back without the space after the comma.
        assertEquals("Greeting hi,hello INACTIVE", text(row(screen, 0), R.id.chatbotNameTextView) + " "
                + text(row(screen, 0), R.id.keywordTextView) + " " + text(row(screen, 0), R.id.statusTextView));
        JSONObject saved = stored().getJSONObject(0);
        // The default text reply gives cate 1, the radio choices give type 2, send_to 2 and run 0,
        // and the extension comes from shop.jpg.
        assertEquals("1 2 2 0 .jpg", saved.get("cate") + " " + saved.get("type") + " " + saved.get("send_to") + " "
                + saved.get("run") + " " + saved.get("file_extension"));
        // on the trial plan the reply carries the app's footer
        assertEquals("Welcome to Asha Sarees" + footer(), saved.getString("caption"));
        // The media value is a file Uri whose file holds the three picked bytes, so the image was
        // copied into storage.
        assertTrue(saved.getString("media").endsWith(".jpg")
                && Files.readAllBytes(new File(Uri.parse(saved.getString("media")).getPath()).toPath()).length == 3);
    }

    @Test
    public void editingOpensTheFormFilledAndSavesAnUpdate() throws Exception {
        ChatbotList screen = chatbots();
        // The stored caption already ends with the footer. Type 2, send_to 3 and run 0 must map to
        // the key2, group and disable buttons, and the default cate 1 to the text-reply button.
        insert("name", "Greeting", "keywords", "hi,hello", "caption", "Welcome" + footer(), "type", "2", "send_to", "3", "run", "0");
        screen = back();
        // The id is kept to check that saving updates this chatbot rather than adding a new one.
        String id = stored().getJSONObject(0).getString("id");

        EditChatbot edit = edit(screen, 0);
        assertEquals("Greeting|hi,hello|Welcome", edit.nameEditText.getText() + "|" + edit.keywordsEditText.getText()
                + "|" + edit.messageEditText.getText());
        assertEquals(R.id.key2RB, edit.keyGroup.getCheckedRadioButtonId());
        assertEquals(R.id.groupRB, edit.sentToGroup.getCheckedRadioButtonId());
        assertEquals(R.id.disableRB, edit.statusGroup.getCheckedRadioButtonId());
        assertEquals(R.id.textRB, edit.messageTypeGroup.getCheckedRadioButtonId());

        edit.nameEditText.setText("Hello bot");
        edit.findViewById(R.id.enableRB).performClick();
        edit.SaveButton(null);
        settle(edit::isFinishing);
        screen = back();
        assertEquals("Hello bot ACTIVE", text(row(screen, 0), R.id.chatbotNameTextView) + " "
                + text(row(screen, 0), R.id.statusTextView));
        JSONArray stored = stored();
        assertEquals(1, stored.length());
        // There is still one chatbot with the same id, and the type and send_to that were not
        // touched come back unchanged.
        assertEquals(id + " 2 3", stored.getJSONObject(0).get("id") + " " + stored.getJSONObject(0).get("type") + " "
                + stored.getJSONObject(0).get("send_to"));
        // the footer is taken off when the form opens, so saving again adds it only once
        assertEquals("Welcome" + footer(), stored.getJSONObject(0).getString("caption"));

        // a chatbot deleted meanwhile: the refusal shows and the form stays open
        EditChatbot again = edit(screen, 0);
        // The chatbot is deleted through the backend after the form has loaded, so only the save
        // meets the missing chatbot.
        post("manage_chatbot.php", "action", "delete_chatbot", "team_id", team(), "chatbot_id", id, "instance_id", screen.instanceId);
        again.SaveButton(null);
        settle(() -> !again.mProgress.isShowing());
        assertEquals("Unknown chatbot", toast());
        assertFalse(again.isFinishing());
    }

    @Test
    public void aMissingNameKeywordMessageOrTemplateStopsTheSave() throws Exception {
        ChatbotList screen = chatbots();
        AddChatbot add = add(screen);
        // Each save stops at the first empty field, in the order name, keywords, message, and sets
        // that field's error.
        add.SaveButton(null);
        assertEquals("Please Enter Name", add.nameEditText.getError().toString());
        add.nameEditText.setText("Greeting");
        add.SaveButton(null);
        assertEquals("Please Enter Keywords", add.keywordsEditText.getError().toString());
        add.keywordsEditText.setText("hi");
        add.SaveButton(null);
        assertEquals("Please Enter Message", add.messageEditText.getError().toString());
        // a template reply needs a template, and the team has none
        add.findViewById(R.id.buttonRB).performClick();
        assertEquals(View.GONE, add.textLayout.getVisibility());
        add.SaveButton(null);
        assertEquals("Please select template if nt found create new", toast());
        // nothing was sent: the save shows its progress before it posts
        assertFalse(add.mProgress.isShowing() || add.isFinishing());
        // The backend holds no chatbot, so no insert reached it.
        assertEquals(0, stored().length());
    }

    @Test
    public void aTemplateReplyKeepsItsOwnTemplateWhenEdited() throws Exception {
        ChatbotList screen = chatbots();
        // Two templates are stored so that the chatbot's own template, the second one, differs
        // from the one a freshly loaded template list selects.
        template("Festival offer");
        String second = template("Catalogue");
        // cate 2 marks a template reply, and template carries the second template's id.
        insert("name", "Catalogue bot", "keywords", "catalogue", "cate", "2", "template", second);
        screen = back();

        // the template list loads with the first template chosen; the edit form chooses the chatbot's own
        EditChatbot edit = edit(screen, 0);
        assertEquals(View.VISIBLE, edit.buttonLayout.getVisibility());
        assertEquals("Catalogue", edit.buttonsSpinner.getSelectedItem());
        edit.SaveButton(null);
        settle(edit::isFinishing);
        // Saving without changes sends back cate 2 and the same template id.
        assertEquals("2 " + second, stored().getJSONObject(0).get("cate") + " " + stored().getJSONObject(0).get("template"));
    }
}
