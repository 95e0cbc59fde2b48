/*
 * Exercises a linked account's campaigns: the list with its search and options dialog (pause and
 * resume, delete, sent details), the add form's checks, date and time pickers and image
 * attachment, and the sent report export. campaigns() builds each test's setup (sign-in through
 * mainScreen, an account linked through sessions.php, one group "Customers" of the given numbers)
 * and keeps the group's id in groupId. campaign() inserts rows directly with a fixed UTC post
 * time, so the time shown depends only on the default time zone, which tests change and
 * restoreZone() sets back after each.
 */
package com.mivitra.manageinstances;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.mivitra.AppTestBase;
import com.mivitra.groups.GroupsTest;
import com.mivitra.manageinstances.campaigns.AddCampaign;
import com.mivitra.manageinstances.campaigns.CampaignsList;
import com.mivitra.manageinstances.campaigns.SentDetails;
import com.mivitra.whatspromotion.MainScreen;
import com.mivitra.whatspromotion.R;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CampaignsTest extends AppTestBase {
    /**
     * Kept when the class loads, so restoreZone() can undo a test's zone change.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    private String groupId;

    @After
    public void restoreZone() {
        TimeZone.setDefault(ZONE);
    }

    private static String team() {
        return prefs().getString("team_id", "");
    }

    /** A new team with a linked account and a group of the numbers: the account's campaigns screen. */
    private CampaignsList campaigns(String... numbers) throws Exception {
        MainScreen main = mainScreen();
        // Links an account for the new team, so the accounts screen waits for exactly one row.
        post("sessions.php", "action", "get_instance_id", "team_id", team(), "access_token", prefs().getString("access_token", ""));
        JSONArray groups = new JSONObject(post("manage_groups.php", "action", "insert_group", "team_id", team(),
                "group_id", "", "group_name", "Customers")).getJSONArray("data");
        groupId = groups.getJSONObject(groups.length() - 1).getString("id");
        JSONArray contacts = new JSONArray();
        // Each contact's name is JSON text, e.g. {"Name":"C 919800000001"}.
        for (String n : numbers) contacts.put(new JSONObject().put("number", n).put("name", "{\"Name\":\"C " + n + "\"}"));
        post("manage_contacts.php", "action", "insert_contacts", "team_id", team(), "group_id", groupId, "contacts", contacts.toString());
        main.ManageInstances(null);
        ManageInstances accounts = next(main, ManageInstances.class);
        settle(() -> accounts.instancesLayout.getChildCount() == 1);
        accounts.instancesLayout.getChildAt(0).findViewById(R.id.moredetialsLL).performClick();
        InstanceDetails details = next(accounts, InstanceDetails.class);
        details.Campaigns(null);
        CampaignsList list = next(details, CampaignsList.class);
        settle(() -> !list.mProgress.isShowing());
        return list;
    }

    /** Saves a campaign as AddCampaign's form would (posted at 10:00 UTC), then reloads the list. */
    private void campaign(CampaignsList list, String name, String status) throws Exception {
        // Status "0" lists as Paused and "1" as Completed; the delays and caption are only there
        // to fill the form's fields.
        post("manage_campaigns.php", "action", "insert_campaign", "team_id", team(), "account_id", list.accountId,
                "time_zone", "UTC", "name", name, "group_id", groupId, "post_time", "2031-03-05 10:00:45",
                "min_delay", "60", "max_delay", "300", "cate", "1", "caption", "Hello", "status", status);
        list.onResume();
        settle(() -> !list.mProgress.isShowing());
    }

    private static View row(CampaignsList list, int i) {
        // Builds a fresh row view from the adapter instead of reading a laid-out child, so no
        // layout pass is needed.
        return list.adapter.getView(i, null, list.listView);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static SearchView search(Activity screen) {
        return (SearchView) ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search_items).getActionView();
    }

    private static JSONArray saved(CampaignsList list) throws Exception {
        return new JSONObject(post("manage_campaigns.php", "action", "get_campaigns", "team_id", team(),
                "account_id", list.accountId)).getJSONArray("data");
    }

    private static AddCampaign add(CampaignsList list) {
        list.findViewById(R.id.add_button).performClick();
        AddCampaign add = next(list, AddCampaign.class);
        settle(() -> !add.mProgress.isShowing());
        return add;
    }

    private static Dialog options(CampaignsList list, int i) {
        // Clicking a row opens its options dialog, which is the latest one shown.
        list.listView.performItemClick(row(list, i), i, 0);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listShowsEachCampaignInTheDeviceZoneAndItsOptionsPauseResumeAndDelete() throws Exception {
        // Kolkata is UTC+5:30, so the 10:00:45 UTC post time shows as 15:30:45.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        CampaignsList list = campaigns("919800000001", "919800000002");
        assertEquals(View.VISIBLE, list.placeholderLayout.getVisibility());
        campaign(list, "Diwali Sale", "0");
        campaign(list, "New Stock", "0");

        View row = row(list, 0);
        assertEquals("Diwali Sale", text(row, R.id.nameTextView));
        assertEquals("Customers", text(row, R.id.groupnameTextView));
        assertEquals("Next Action : 2031-03-05 15:30:45", text(row, R.id.datetimeTextView));
        assertEquals("Paused", text(row, R.id.statusTextView));
        // With two contacts in the group, the three counters read 0, 2 and 0.
        assertEquals("0 2 0", text(row, R.id.textView23) + " " + text(row, R.id.textView24) + " " + text(row, R.id.textView25));

        SearchView search = search(list);
        // "stock" finds "New Stock", so the search ignores case.
        search.setQuery("stock", false);
        settle(() -> list.adapter.getCount() == 1);
        assertEquals("New Stock", text(row(list, 0), R.id.nameTextView));
        search.setQuery("", false);
        settle(() -> list.adapter.getCount() == 2);

        Dialog dialog = options(list, 0);
        // A paused campaign offers RESUME; after it, the row reads Running and the button offers
        // PAUSE.
        assertEquals("RESUME", ((TextView) dialog.findViewById(R.id.statusButton)).getText().toString());
        dialog.findViewById(R.id.statusButton).performClick();
        settle(() -> !list.mProgress.isShowing());
        assertEquals("Running", text(row(list, 0), R.id.statusTextView));
        assertEquals("PAUSE", ((TextView) options(list, 0).findViewById(R.id.statusButton)).getText().toString());

        dialog = options(list, 1);
        // A plain click only toasts; the long click deletes row 1, New Stock.
        dialog.findViewById(R.id.deleteButton).performClick();
        assertEquals("Long Press to Delete", toast());
        dialog.findViewById(R.id.deleteButton).performLongClick();
        settle(() -> !list.mProgress.isShowing());
        assertEquals("Diwali Sale", text(row(list, 0), R.id.nameTextView));
        // Both counts are never negative, so their product is 1 only when the list and the backend
        // each hold exactly one campaign.
        assertEquals(1, list.adapter.getCount() * saved(list).length());

        // a campaign deleted meanwhile: the refusal shows and the row stays
        post("manage_campaigns.php", "action", "delete_campaign", "team_id", team(), "account_id", list.accountId,
                "campaign_id", saved(list).getJSONObject(0).getString("id"));
        options(list, 0).findViewById(R.id.deleteButton).performLongClick();
        settle(() -> !list.mProgress.isShowing());
        assertEquals("Unknown campaign", toast());
        assertEquals("Diwali Sale", text(row(list, 0), R.id.nameTextView));
    }

    @Test
    public void sentDetailsListsEachNumberWithItsMarkFiltersAndSharesTheReport() throws Exception {
        CampaignsList list = campaigns("919800000001", "919800000002");
        campaign(list, "Diwali Sale", "1");
        options(list, 0).findViewById(R.id.viewdetailsButton).performClick();
        SentDetails sent = next(list, SentDetails.class);
        // Two group numbers give two rows, each marked not sent.
        assertEquals(2, sent.adapter.getCount());
        View row = sent.adapter.getView(0, null, sent.listView);
        assertEquals("919800000001", text(row, R.id.numberTextView));
        assertEquals(R.drawable.ic_notsent, shadowOf(((ImageView) row.findViewById(R.id.statusImageView)).getDrawable()).getCreatedFromResId());
        sent.listView.performItemClick(row, 0, 0);

        SearchView search = search(sent);
        // "0002" leaves only 919800000002, and the report holds just the shown number as
        // "number,false".
        search.setQuery("0002", false);
        settle(() -> sent.adapter.getCount() == 1);
        sent.findViewById(R.id.add_button).performClick();
        settle(() -> !sent.mProgress.isShowing());
        Intent share = shadowOf(sent).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("SentReport.txt"));
        assertEquals("919800000002,false\n", new String(Files.readAllBytes(new File(sent.getFilesDir(), "SentReport.txt").toPath())));

        // contacts that cannot be read: the placeholder shows, no report is offered, search stays calm
        synchronized (backend.state) {
            // A blank result leaves the sent details nothing to read.
            backend.state.campaigns.get(backend.state.campaigns.size() - 1).put("result", "");
        }
        list.onResume();
        settle(() -> !list.mProgress.isShowing());
        options(list, 0).findViewById(R.id.viewdetailsButton).performClick();
        SentDetails unread = next(list, SentDetails.class);
        assertEquals(View.VISIBLE, unread.placeHolderLayout.getVisibility());
        assertEquals(View.GONE, unread.findViewById(R.id.add_button).getVisibility());
        // Searching the empty screen must not throw.
        search(unread).setQuery("0002", false);
    }

    @Test
    public void addCampaignSendsTheFormWithAPickedImageAndTheListShowsIt() throws Exception {
        CampaignsList list = campaigns("919800000001");
        AddCampaign add = add(list);
        add.nameEditText.setText("Weekend Offer");
        add.dateEditText.performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, so 2 is March.
        date.updateDate(2031, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        add.timeEditText.performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(18, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        add.minimumTimeEditText.setText("10");
        add.maximumTimeEditText.setText("20");
        add.messageEditText.setText("Offer ends Sunday");

        // The permission is granted first so that TakePicture starts the chooser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        add.TakePicture(null);
        Intent chooser = shadowOf(add).getNextStartedActivityForResult().intent;
        File png = new File(add.getCacheDir(), "offer.png");
        // Only the first four bytes of the PNG signature; the file is never decoded as an image.
        Files.write(png.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        shadowOf(add).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Intent crop = shadowOf(add).getNextStartedActivityForResult().intent;
        // The cropper is run with the crop intent, and its result code and data are handed back to
        // the form by hand.
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        shadowOf(add).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // mediaUrl fills in only after the cropped image is attached.
        settle(() -> !add.mediaUrl.isEmpty());
        assertEquals("File Attached Successfully", toast());
        assertEquals(View.VISIBLE, add.removeAttachmentView.getVisibility());

        add.SaveButton(null);
        settle(add::isFinishing);
        list.onResume();
        settle(() -> !list.mProgress.isShowing());
        View row = row(list, 0);
        assertEquals("Weekend Offer", text(row, R.id.nameTextView));
        assertEquals("Next Action : 2031-03-05 18:30:45", text(row, R.id.datetimeTextView));
        JSONObject saved = saved(list).getJSONObject(0);
        // One joined string compares the four fields at once, e.g. groupId + " 10 20 .png".
        assertEquals(groupId + " 10 20 .png", saved.get("group_id") + " " + saved.get("min_delay") + " "
                + saved.get("max_delay") + " " + saved.get("file_extension"));
        assertTrue(saved.getString("media").endsWith(".png") && saved.getString("caption").startsWith("Offer ends Sunday"));
    }

    @Test
    public void addCampaignShowsEachCheckMessageAndSavesOnlyAValidForm() throws Exception {
        CampaignsList list = campaigns("919800000001");
        AddCampaign add = add(list);
        add.SaveButton(null);
        // String.valueOf turns a missing error into "null", so a failed check gives a clear
        // mismatch instead of an exception.
        assertEquals("Please Enter Name", String.valueOf(add.nameEditText.getError()));
        add.nameEditText.setText("Offer");
        // 4 is under the five-second minimum; then 6 and 5 fails because the maximum is lower;
        // equal values 6 and 6 pass and are saved.
        add.minimumTimeEditText.setText("4");
        add.SaveButton(null);
        assertEquals("At least 5 seconds", String.valueOf(add.minimumTimeEditText.getError()));
        add.minimumTimeEditText.setText("6");
        add.maximumTimeEditText.setText("5");
        add.SaveButton(null);
        assertEquals("Maximum time should be greater than minimum", String.valueOf(add.maximumTimeEditText.getError()));
        add.maximumTimeEditText.setText("6");
        add.SaveButton(null);
        assertEquals("Please Enter Message", String.valueOf(add.messageEditText.getError()));
        // The button type hides the text field and needs a template, and with none chosen nothing
        // is saved.
        add.messageTypeGroup.check(R.id.buttonRB);
        assertEquals(View.GONE, add.textLayout.getVisibility());
        add.SaveButton(null);
        assertEquals("Please select template if nt found create new", toast());
        assertEquals(0, saved(list).length());

        add.messageTypeGroup.check(R.id.textRB);
        add.messageEditText.setText("Hi");
        add.SaveButton(null);
        settle(add::isFinishing);
        JSONObject saved = saved(list).getJSONObject(0);
        assertEquals("6 6", saved.get("min_delay") + " " + saved.get("max_delay"));
    }

    @Test
    public void aCompletedCampaignShowsWhenItEndedWithNoStatusButtonAndNoReportToShare() throws Exception {
        // New York is UTC-5 on 5 March 2031, so 10:00:45 UTC shows as 05:00:45.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        CampaignsList list = campaigns();
        campaign(list, "Old Offer", "1");
        View row = row(list, 0);
        assertEquals("Completed On : 2031-03-05 05:00:45", text(row, R.id.datetimeTextView));
        assertEquals("Completed", text(row, R.id.statusTextView));
        Dialog dialog = options(list, 0);
        assertEquals(View.GONE, dialog.findViewById(R.id.statusButton).getVisibility());
        dialog.findViewById(R.id.viewdetailsButton).performClick();
        SentDetails sent = next(list, SentDetails.class);
        assertEquals(View.VISIBLE, sent.placeHolderLayout.getVisibility());
        assertEquals(View.GONE, sent.findViewById(R.id.add_button).getVisibility());

        // a time the server sends blank shows as it came
        synchronized (backend.state) {
            backend.state.campaigns.get(backend.state.campaigns.size() - 1).put("time_post", "");
        }
        list.onResume();
        settle(() -> !list.mProgress.isShowing());
        // An empty time_post gives just the label, with no time after it.
        assertEquals("Completed On : ", text(row(list, 0), R.id.datetimeTextView));
    }

    @Test
    public void aRefusedCampaignKeepsTheFormAndAShorterGroupListKeepsAChoice() throws Exception {
        CampaignsList list = campaigns("919800000001");
        JSONArray groups = new JSONObject(post("manage_groups.php", "action", "insert_group", "team_id", team(),
                "group_id", "", "group_name", "Walk-ins")).getJSONArray("data");
        // Walk-ins is added after Customers, so spinner position 1 picks it.
        String walkIns = groups.getJSONObject(groups.length() - 1).getString("id");
        AddCampaign add = add(list);
        add.groupSpinner.setSelection(1);
        // Running the main looper lets the spinner's selection take effect before the form is
        // filled.
        shadowOf(Looper.getMainLooper()).idle();
        add.nameEditText.setText("Offer");
        add.messageEditText.setText("Hi");

        // the chosen group is deleted elsewhere: the refusal shows and the form stays
        GroupsTest.removeGroup(walkIns);
        add.SaveButton(null);
        settle(() -> !add.mProgress.isShowing());
        assertEquals("Unknown group", toast());
        assertFalse(add.isFinishing());

        // back on the form the list is shorter: its last group is chosen and saves
        add.onResume();
        settle(() -> !add.mProgress.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        add.SaveButton(null);
        settle(add::isFinishing);
        assertEquals(groupId, saved(list).getJSONObject(0).get("group_id"));
    }
}
