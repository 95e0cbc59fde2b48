/*
 * These tests cover saving scraped leads from the results screen. results3 scrapes three Pune
 * leads on a new account that already owns a group "Old". Each test then picks a group in the
 * spinner, ticks rows and presses the add button, checking the toasts. The contacts the backend
 * holds for the chosen group are then read back through get_contacts.
 */
package com.mivitra.LeadsExtractor;

import android.app.Dialog;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.mivitra.AppTestBase;
import com.mivitra.groups.GroupsTest;
import com.mivitra.whatspromotion.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static com.mivitra.LeadsExtractor.LeadsExtractorTest.page;
import static com.mivitra.LeadsExtractor.LeadsExtractorTest.receive;
import static com.mivitra.LeadsExtractor.LeadsExtractorTest.results;
import static com.mivitra.LeadsExtractor.LeadsExtractorTest.search;
import static com.mivitra.LeadsExtractor.LeadsExtractorTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SaveLeadsTest extends AppTestBase {

    /** Three leads scraped from the main screen, a group "Old" on the account: the results screen. */
    static LeadsContactsActivity results3() throws Exception {
        WebScraper scraper = search(mainScreen(), "pizza", "Pune");
        // The group is created on the backend before the results screen loads its group list, so
        // it appears in the spinner.
        post("manage_groups.php", "action", "insert_group", "team_id", prefs().getString("team_id", ""),
                "group_id", "", "group_name", "Old");
        receive(scraper, page("Pizza Point", "020 555 1234", "1 MG Road"));
        receive(scraper, page("Slice House", "020 555 9876", "2 FC Road"));
        receive(scraper, page("Dosa Corner", "020 555 4444", "3 JM Road"));
        scraper.stop(null);
        LeadsContactsActivity results = results(scraper);
        // The group list comes back asynchronously, and the spinner's adapter stays null until it
        // has.
        settle(() -> results.groupSpinner.getAdapter() != null);
        return results;
    }

    static void pick(LeadsContactsActivity results, int position) {
        results.groupSpinner.setSelection(position);
        // The chosen group's id fills in asynchronously, so callers must not read selectedGroupId
        // until this returns.
        settle(() -> !results.selectedGroupId.isEmpty());
    }

    /** Taps the row's checkbox (the adapter gives it the lead's id as its view id). */
    static void tick(LeadsContactsActivity results, int row) {
        ((ViewGroup) results.contactsListView.getChildAt(row)).getChildAt(0).performClick();
    }

    static void upload(LeadsContactsActivity results) {
        results.findViewById(R.id.add_button).performClick();
    }

    /**
     * The backend is asked for the contacts stored in the group, and the data array of its reply
     * is returned.
     */
    static JSONArray contacts(String group) throws Exception {
        return new JSONObject(post("manage_contacts.php", "action", "get_contacts",
                "team_id", prefs().getString("team_id", ""), "group_id", group)).getJSONArray("data");
    }

    @Test
    public void tickedLeadsAreSavedToANewGroupFromTheMenu() throws Exception {
        LeadsContactsActivity results = results3();
        SpinnerAdapter groups = results.groupSpinner.getAdapter();
        // Position 0 is the "Select Group" prompt, so the account's only group sits at position 1.
        assertEquals(2, groups.getCount());
        assertEquals("Select Group", groups.getItem(0));
        assertEquals("Old", groups.getItem(1));

        ((Toolbar) results.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.add_group, 0);
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.groupname_edit_text)).setText("Pune Leads");
        add.findViewById(R.id.saveButton).performClick();
        // The new group is appended after the existing ones, at position 2.
        settle(() -> results.groupSpinner.getAdapter().getCount() == 3);
        assertEquals("Pune Leads", results.groupSpinner.getAdapter().getItem(2));

        // "Old" deleted meanwhile: the refusal shows, and the next upload sends each lead once
        pick(results, 1);
        // All three leads start ticked, so tapping row 1 unticks Slice House and leaves two
        // selected.
        tick(results, 1);
        assertEquals("2 Contacts Selected", text(results.selectedCountView));
        // The group is removed on the backend only; the screen still holds its id, so the upload
        // is refused.
        GroupsTest.removeGroup(results.selectedGroupId);
        upload(results);
        settle(() -> !results.mProgress.isShowing());
        assertEquals("Unknown group", toast());
        // A refused upload keeps the screen open for another try.
        assertFalse(results.isFinishing());

        results.groupSpinner.setSelection(2);
        settle(() -> results.selectedGroupName.equals("Pune Leads"));
        upload(results);
        settle(results::isFinishing);
        assertEquals("Action Successfully Executed", toast());

        JSONArray saved = contacts(results.selectedGroupId);
        assertEquals(2, saved.length());
        // Names are saved wrapped in a small JSON object, and phone numbers lose their leading
        // '+'.
        assertEquals("{\"Name\":\"Pizza Point\"}", saved.getJSONObject(0).getString("name"));
        assertEquals("91205551234", saved.getJSONObject(0).getString("phone"));
        // Slice House was unticked, so Dosa Corner follows Pizza Point directly.
        assertEquals("91205554444", saved.getJSONObject(1).getString("phone"));
    }

    @Test
    public void uploadNeedsAGroupAndATickAndSelectAllTicksOnlyTheShownLeads() throws Exception {
        LeadsContactsActivity results = results3();
        // All three leads are ticked here, yet the upload is refused for want of a group.
        upload(results);
        assertEquals("Please Select Group", toast());
        pick(results, 1);
        // With every row ticked, the select-all box clears them all.
        results.selectionCheckBox.performClick();
        assertEquals("0 Contacts Selected", text(results.selectedCountView));
        upload(results);
        assertEquals("Please select at lease one contact", toast());

        MenuItem search = ((Toolbar) results.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search_items);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("DOSA", false);
        settle(() -> results.contactsListView.getAdapter().getCount() == 1);
        // Select-all now ticks only the one row the filter shows: Pizza Point stays unticked and
        // Dosa Corner is ticked.
        results.selectionCheckBox.performClick();
        assertEquals("1 Contacts Selected", text(results.selectedCountView));
        assertFalse(WebScraper.contactsData.get(0).getContactStatus());
        assertTrue(WebScraper.contactsData.get(2).getContactStatus());

        upload(results);
        settle(results::isFinishing);
        JSONArray saved = contacts(results.selectedGroupId);
        // Only the filtered lead reaches the group.
        assertEquals(1, saved.length());
        assertEquals("{\"Name\":\"Dosa Corner\"}", saved.getJSONObject(0).getString("name"));
    }
}
