/*
 * Drives the groups and contacts screens through Robolectric the way a user would, starting from
 * the main screen, and checks what list rows, dialogs, toasts and shared files show. Test data is
 * made by posting to the PHP endpoints with the team_id saved in preferences, and held() reads the
 * group's contacts back to confirm what the backend kept. The public static helpers (group,
 * removeGroup, held, groups, tapRow) are reused by ImportTest and CampaignsTest. Each screen
 * helper waits until that screen's mProgress dialog is hidden before returning, so the assertions
 * that follow see loaded rows.
 */
package com.mivitra.groups;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.mivitra.AppTestBase;
import com.mivitra.imprtcontacts.ImportManuallyActivity;
import com.mivitra.imprtcontacts.ImportTextFileActivity;
import com.mivitra.list_View_Adapter.ContactsListModel;
import com.mivitra.whatspromotion.MainScreen;
import com.mivitra.whatspromotion.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GroupsTest extends AppTestBase {

    @Test
    public void groupsListWithCountsAddAndOpenTheirScreens() throws Exception {
        MainScreen main = mainScreen();
        // Made after mainScreen() because group() reads team_id from preferences; the list that
        // groups() then loads shows it as its only row.
        String weavers = group("Weavers", "Ravi", "919876543210", "Meena", "919812345678");
        GroupList list = groups(main);
        assertEquals(asList("Weavers 2 Contacts"), rows(list.listView, R.id.groupNameTextView, R.id.contactsTextView));

        // The first save, with the name still empty, only sets an error on the field; the save
        // after setText is the one that adds Tailors.
        shadowOf(list).clickMenuItem(R.id.add_group);
        Dialog add = ShadowDialog.getLatestDialog();
        add.findViewById(R.id.saveButton).performClick();
        TextView name = add.findViewById(R.id.groupname_edit_text);
        assertEquals("Enter Group Name", name.getError().toString());
        name.setText("Tailors");
        add.findViewById(R.id.saveButton).performClick();
        // The new group appears only after the reload that follows the save, so the rows are read
        // once its progress dialog is gone.
        settle(() -> !list.mProgress.isShowing());
        assertEquals(asList("Weavers 2 Contacts", "Tailors 0 Contacts"),
                rows(list.listView, R.id.groupNameTextView, R.id.contactsTextView));

        // Choices 0, 1 and 2 of a row's picker open these three screens in this order, and each
        // must carry the group's id as GROUP_ID; row 0 is Weavers because it was listed first.
        Class<?>[] screens = {ContactsActivity.class, ImportManuallyActivity.class, ImportTextFileActivity.class};
        for (int i = 0; i < 3; i++) {
            tapRow(list, 0, i);
            // getNextStartedActivity takes the intent off the queue, so each pass sees only the
            // screen its own tap opened.
            Intent opened = shadowOf(list).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            assertEquals(weavers, opened.getStringExtra("GROUP_ID"));
        }
    }

    @Test
    public void contactsTickSearchExportAndDelete() throws Exception {
        MainScreen main = mainScreen();
        // Three contacts that all start ticked, so the count reads 3 and the select-all box is
        // checked.
        String id = group("Weavers", "Ravi", "919876543210", "Meena", "919812345678", "Unknown", "14155550100");
        ContactsActivity contacts = contacts(groups(main));
        assertEquals(asList("Ravi 919876543210 true", "Meena 919812345678 true", "Unknown 14155550100 true"), contactRows(contacts));
        assertEquals("3 Contacts Selected", contacts.selectedCountTextView.getText().toString());
        assertTrue(contacts.selectionCheckBox.isChecked());

        // the select-all box clears every tick; ticking each row back sets it again
        contacts.selectionCheckBox.performClick();
        settle(() -> true);
        assertEquals("0 Contacts Selected", contacts.selectedCountTextView.getText().toString());
        assertEquals(asList("Ravi 919876543210 false", "Meena 919812345678 false", "Unknown 14155550100 false"), contactRows(contacts));
        contacts.findViewById(R.id.add_button).performClick();
        // The toast text is matched exactly as the app spells it.
        assertEquals("Please select at lease one contact", toast());
        for (int i = 0; i < 3; i++) {
            tick(contacts, i);
            // The addition runs before the concatenation, so i = 0 gives "1 Contacts Selected".
            assertEquals(i + 1 + " Contacts Selected", contacts.selectedCountTextView.getText().toString());
        }
        assertTrue(contacts.selectionCheckBox.isChecked());

        // search by number, then by name; the exports write the shown contacts
        search(contacts, "9812");
        assertEquals(asList("Meena 919812345678 true"), contactRows(contacts));
        assertEquals("BEGIN:VCARD\r\nVERSION:2.1\r\nN:1;Meena;;;\r\nFN:Meena 1\r\nTEL;CELL:919812345678\r\nEND:VCARD\r\n",
                export(contacts, R.id.exportVsfButton));
        // Upper-case "RAVI" still finds Ravi, so the search ignores case.
        search(contacts, "RAVI");
        assertEquals(asList("Ravi 919876543210 true"), contactRows(contacts));
        assertEquals("Ravi,919876543210\n", export(contacts, R.id.exportTextButton));

        // the exports leave out a contact that is not ticked
        search(contacts, "");
        // Row 0 is Ravi, and all rows are ticked, so this unticks him and leaves Meena and Unknown
        // for the exports.
        tick(contacts, 0);
        assertEquals("Meena,919812345678\nUnknown,14155550100\n", export(contacts, R.id.exportTextButton));
        // Two cards split on "BEGIN:VCARD" give three pieces, one of them the empty text before
        // the first card, hence the minus one.
        assertEquals(2, export(contacts, R.id.exportVsfButton).split("BEGIN:VCARD").length - 1);
        // Ticks Ravi again so all three are ticked before the delete below.
        tick(contacts, 0);

        // a long press on delete removes the ticked contacts and the list reloads
        tick(contacts, 2);
        contacts.findViewById(R.id.add_button).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(R.id.deleteContactsButton).performLongClick();
        settle(() -> !contacts.mProgress.isShowing());
        assertEquals(asList("Unknown 14155550100 true"), contactRows(contacts));
        assertEquals("1 Contacts Selected", contacts.selectedCountTextView.getText().toString());
        // held() confirms that the backend, not only the list, lost the two contacts.
        assertEquals(asList("Unknown 14155550100"), held(id));

        // a group deleted meanwhile refuses the delete; the options still open after it
        removeGroup(id);
        contacts.findViewById(R.id.add_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.deleteContactsButton).performLongClick();
        settle(() -> !contacts.mProgress.isShowing());
        // Reopening the options after the refused delete checks that the screen still responds.
        contacts.findViewById(R.id.add_button).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void selectAllReachesOnlyTheContactsTheSearchShows() throws Exception {
        MainScreen main = mainScreen();
        group("Weavers", "Ravi", "919876543210", "Meena", "919812345678", "Sam", "14155550100");
        ContactsActivity contacts = contacts(groups(main));
        // Clears every tick before searching.
        contacts.selectionCheckBox.performClick();
        // "9198" occurs in Ravi's and Meena's numbers but not in Sam's 14155550100, so select-all
        // then ticks only those two.
        search(contacts, "9198");
        contacts.selectionCheckBox.performClick();
        assertEquals("2 Contacts Selected", contacts.selectedCountTextView.getText().toString());
        search(contacts, "");
        // Clearing the search shows Sam again, still unticked.
        assertEquals(asList("Ravi 919876543210 true", "Meena 919812345678 true", "Sam 14155550100 false"), contactRows(contacts));
        // unticking one of three leaves the box as it was; unticking the last clears it
        tick(contacts, 0);
        assertTrue(contacts.selectionCheckBox.isChecked());
        tick(contacts, 1);
        // Unticking Meena, the last ticked contact, brings the count to 0 and clears the
        // select-all box.
        assertEquals("0 Contacts Selected", contacts.selectedCountTextView.getText().toString());
        assertFalse(contacts.selectionCheckBox.isChecked());
    }

    /** A group of the signed-in team made on the stand-in, with its contacts given as name, number pairs. */
    public static String group(String name, String... contacts) throws Exception {
        // An empty default means the test has not signed in; callers run mainScreen() first.
        String team = prefs().getString("team_id", "");
        JSONArray groups = new JSONObject(post("manage_groups.php", "action", "insert_group", "team_id", team,
                "group_id", "", "group_name", name)).getJSONArray("data");
        // insert_group answers with the team's groups, and the new one is taken as the last entry.
        String id = groups.getJSONObject(groups.length() - 1).getString("id");
        JSONArray list = new JSONArray();
        for (int i = 0; i < contacts.length; i += 2) {
            // Arguments are read as name, number pairs at i and i + 1, so an odd count throws; the
            // name is itself JSON text, e.g. ("Ravi", "919876543210") becomes
            // {"name":"{\"Name\":\"Ravi\"}","number":"919876543210"}.
            list.put(new JSONObject().put("name", new JSONObject().put("Name", contacts[i]).toString()).put("number", contacts[i + 1]));
        }
        post("manage_contacts.php", "action", "insert_contacts", "team_id", team, "group_id", id, "contacts", list.toString());
        return id;
    }

    /** Deletes the group on the stand-in, as another device would. */
    public static void removeGroup(String id) {
        // Holds the state's lock while editing it, as the other tests do when they change
        // backend.state directly.
        synchronized (backend.state) {
            backend.state.groups.removeIf(g -> g.get("id").equals(id));
        }
    }

    /** The group's contacts as the stand-in holds them, "name number" each. */
    public static List<String> held(String groupId) throws Exception {
        JSONArray data = new JSONObject(post("manage_contacts.php", "action", "get_contacts",
                "team_id", prefs().getString("team_id", ""), "group_id", groupId)).getJSONArray("data");
        List<String> held = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject c = data.getJSONObject(i);
            // Contacts go in under "number" but come back under "phone"; the name is decoded from
            // its nested JSON, giving e.g. "Ravi 919876543210".
            held.add(new JSONObject(c.getString("name")).getString("Name") + " " + c.getString("phone"));
        }
        return held;
    }

    /** The main screen's groups button: the group list once loaded. */
    public static GroupList groups(MainScreen main) {
        // Calls the groups button's handler directly; it is passed a null view.
        main.ManageGroups(null);
        GroupList list = next(main, GroupList.class);
        settle(() -> !list.mProgress.isShowing());
        return list;
    }

    /** Taps a group row and picks one of the screens it offers. */
    public static void tapRow(GroupList list, int row, int which) {
        // The row's laid-out view is passed, so the row must already be on screen.
        list.listView.performItemClick(list.listView.getChildAt(row), row, 0);
        // which indexes the picker's items: 0 contacts, 1 manual import, 2 text file import.
        dialog().getListView().performItemClick(null, which, 0);
    }

    private static ContactsActivity contacts(GroupList list) {
        tapRow(list, 0, 0);
        ContactsActivity contacts = next(list, ContactsActivity.class);
        settle(() -> !contacts.mProgress.isShowing());
        return contacts;
    }

    private static List<String> rows(ListView list, int... ids) {
        settle(() -> true);
        List<String> rows = new ArrayList<>();
        // Only rows that have child views are read, which covers every row of the short lists used
        // here; fields are joined with single spaces, e.g. "Weavers 2 Contacts".
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (int id : ids) {
                row.append(row.length() > 0 ? " " : "").append(((TextView) list.getChildAt(i).findViewById(id)).getText());
            }
            rows.add(row.toString());
        }
        return rows;
    }

    private static CheckBox box(ContactsActivity contacts, int row) {
        // The checkbox is found by position, as the row layout's third child, not by id.
        return (CheckBox) ((ViewGroup) contacts.listView.getChildAt(row)).getChildAt(2);
    }

    private static List<String> contactRows(ContactsActivity contacts) {
        List<String> rows = rows(contacts.listView, R.id.contactNameTextView, R.id.contactNumberTextView);
        for (int i = 0; i < rows.size(); i++) {
            // Adds the tick state to each row, e.g. "Ravi 919876543210 true".
            rows.set(i, rows.get(i) + " " + box(contacts, i).isChecked());
        }
        return rows;
    }

    private static void tick(ContactsActivity contacts, int row) {
        settle(() -> true);
        box(contacts, row).performClick();
    }

    private static void search(ContactsActivity contacts, String query) {
        Toolbar toolbar = contacts.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search_items).getActionView();
        // The adapter's current list is kept so the wait below can tell when filtering has
        // replaced it.
        List<ContactsListModel> shown = contacts.adapter.groupData;
        search.setQuery(query, false);
        // Waits for a new list object and for the list view to have as many rows as the adapter,
        // so rows are not read from before the filter ran; passing false only sets the query and
        // does not submit it.
        settle(() -> contacts.adapter.groupData != shown && contacts.adapter.getCount() == contacts.listView.getChildCount());
    }

    /** Opens the options, picks an export and reads the file the share offers. */
    private static String export(ContactsActivity contacts, int button) throws Exception {
        contacts.findViewById(R.id.add_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        // The export runs before the share starts, so this waits until an activity has been
        // started.
        settle(() -> shadowOf(contacts).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(contacts).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/*", share.getType());
        Uri file = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The regex strips the last path segment, leaving the provider's files/ directory, which
        // must match whatever name the export chose.
        assertEquals("content://com.mivitra.whatspromotion.provider/files/", file.toString().replaceAll("[^/]*$", ""));
        // The shared file is read from the app's files directory under the URI's last segment and
        // decoded as UTF-8.
        return new String(Files.readAllBytes(new File(contacts.getFilesDir(), file.getLastPathSegment()).toPath()), "UTF-8");
    }
}
