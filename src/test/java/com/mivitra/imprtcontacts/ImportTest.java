/*
 * Covers the two import screens opened from a group row: numbers typed one per line, and a text
 * file chosen through the document picker. Each test makes a group with GroupsTest.group(),
 * reaches it through groups() and tapRow(), imports, and compares what held() reads back. A group
 * removed with removeGroup() before the import must give the "Unknown group" toast and leave the
 * screen open. Picker choice 1 opens the manual screen and choice 2 the file screen.
 */
package com.mivitra.imprtcontacts;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.mivitra.AppTestBase;
import com.mivitra.groups.GroupList;
import com.mivitra.whatspromotion.MainScreen;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import static com.mivitra.groups.GroupsTest.group;
import static com.mivitra.groups.GroupsTest.groups;
import static com.mivitra.groups.GroupsTest.held;
import static com.mivitra.groups.GroupsTest.removeGroup;
import static com.mivitra.groups.GroupsTest.tapRow;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class ImportTest extends AppTestBase {

    @Test
    public void numbersTypedOneALineAreAddedToTheGroup() throws Exception {
        MainScreen main = mainScreen();
        String id = group("Walk-ins");
        GroupList list = groups(main);
        tapRow(list, 0, 1);
        ImportManuallyActivity screen = next(list, ImportManuallyActivity.class);

        // Submitting with no text only sets the field error; the screen stays open.
        screen.ImportContactsButton(null);
        assertEquals("Please Enter Contacts", screen.contactsEditText.getError().toString());
        assertFalse(screen.isFinishing());

        // a blank line between numbers is skipped
        screen.contactsEditText.setText("09876543210\n\n+919812345678");
        screen.ImportContactsButton(null);
        // The screen closes itself after a successful import, so finishing marks the end.
        settle(screen::isFinishing);
        assertEquals("Action Successfully Executed", toast());
        assertEquals(asList("Unknown 9876543210", "Unknown 919812345678"), held(id));

        // a group deleted meanwhile: the refusal shows and the screen stays
        tapRow(list, 0, 1);
        ImportManuallyActivity again = next(list, ImportManuallyActivity.class);
        removeGroup(id);
        again.contactsEditText.setText("9800000000");
        again.ImportContactsButton(null);
        settle(() -> !again.mProgress.isShowing());
        assertEquals("Unknown group", toast());
        assertFalse(again.isFinishing());
    }

    @Test
    public void aPickedTextFileIsReadAndImported() throws Exception {
        MainScreen main = mainScreen();
        String id = group("Walk-ins");
        ImportTextFileActivity screen = textFileScreen(main);
        File first = new File(screen.getCacheDir(), "first.txt");
        Files.write(first.toPath(), "9800000000\n".getBytes("UTF-8"));
        // A first file is picked only so the later pick can be shown to replace it.
        pick(screen, Uri.fromFile(first));
        File file = new File(screen.getCacheDir(), "leads.txt");
        // a line of dashes holds no number
        Files.write(file.toPath(), "Ravi,09876543210\n---\n9812345678\n".getBytes("UTF-8"));

        // only the file picked last is imported
        pick(screen, Uri.fromFile(file));
        // "Ravi,09876543210" gives the named contact 919876543210 and the bare 9812345678 gives
        // Unknown 919812345678, so two are found.
        assertEquals("2 contacts found", screen.contactsFoundText.getText().toString());
        assertEquals(View.VISIBLE, screen.resultLayout.getVisibility());

        screen.ImportContactsButton(null);
        settle(screen::isFinishing);
        assertEquals(asList("Ravi 919876543210", "Unknown 919812345678"), held(id));

        // a group deleted meanwhile: the refusal shows and the screen stays
        ImportTextFileActivity again = textFileScreen(main);
        removeGroup(id);
        pick(again, Uri.fromFile(file));
        again.ImportContactsButton(null);
        settle(() -> !again.mProgress.isShowing());
        assertEquals("Unknown group", toast());
        assertFalse(again.isFinishing());
    }

    @Test
    public void aTextFileFollowsTheCountryCodeRules() throws Exception {
        MainScreen main = mainScreen();
        String id = group("Walk-ins");
        // commit() writes at once, so the screen opened next reads +44.
        prefs().edit().putString("country_calling_code", "+44").commit();
        ImportTextFileActivity screen = textFileScreen(main);

        // a leading 0 goes and the saved code comes in; "+" numbers stand; spaces, dashes and
        // underscores go; values under three characters and blank lines are dropped
        Uri picked = Uri.parse("content://com.example.files/leads.txt");
        // Registering the stream serves the content URI without any file on disk.
        shadowOf(screen.getContentResolver()).registerInputStream(picked,
                new ByteArrayInputStream("Ann,0 7700-900_123\n+1 415 555 0100\nBo,12\n\n".getBytes("UTF-8")));
        pick(screen, picked);
        assertEquals("2 contacts found", screen.contactsFoundText.getText().toString());
        screen.ImportContactsButton(null);
        settle(screen::isFinishing);
        // "0 7700-900_123" loses its separators to 07700900123, then its 0, then gains 44, giving
        // 447700900123; "+1 415 555 0100" becomes 14155550100.
        assertEquals(asList("Ann 447700900123", "Unknown 14155550100"), held(id));

        // a file with no number hides the result
        screen = textFileScreen(main);
        // Only "12" is offered, which is too short, so nothing is found.
        shadowOf(screen.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("Bo,12\n".getBytes("UTF-8")));
        pick(screen, picked);
        assertEquals("No Contacts Found", toast());
        assertEquals(View.GONE, screen.resultLayout.getVisibility());
    }

    private static ImportTextFileActivity textFileScreen(MainScreen main) {
        GroupList list = groups(main);
        tapRow(list, 0, 2);
        return next(list, ImportTextFileActivity.class);
    }

    /** The choose-file button's picker, answered with the file. */
    private static void pick(ImportTextFileActivity screen, Uri file) {
        // Calls the choose-file handler directly, then checks that it asked for a plain-text
        // document and answers with the given URI as if the user had picked it.
        screen.FileButton(null);
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("text/plain", picker.getType());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
    }
}
