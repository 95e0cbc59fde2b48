/*
 * Walks the linked-accounts screen from the main screen: linking with a pairing code, the trial
 * plan's one-account limit, relinking, the details screen's links to campaigns and chatbots, and
 * deletion, including a delete the backend refuses. accounts() opens the screen and waits for its
 * pDialog to hide. Rows are read through text() by view id, and the test's later steps act on the
 * row from the first link.
 */
package com.mivitra.manageinstances;

import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivitra.AppTestBase;
import com.mivitra.manageinstances.campaigns.CampaignsList;
import com.mivitra.manageinstances.chatbot.ChatbotList;
import com.mivitra.whatspromotion.MainScreen;
import com.mivitra.whatspromotion.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountsTest extends AppTestBase {

    private static ManageInstances accounts() throws Exception {
        MainScreen main = mainScreen();
        main.ManageInstances(null);
        ManageInstances screen = next(main, ManageInstances.class);
        settle(() -> !screen.pDialog.isShowing());
        return screen;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void addLinksAnAccountWithACodeUpToThePlanLimitThenReloginAndDelete() throws Exception {
        ManageInstances screen = accounts();
        // With nothing linked yet, the placeholder shows.
        assertEquals(View.VISIBLE, screen.placeholderLayout.getVisibility());

        screen.addConnectionButton.performClick();
        settle(() -> !screen.pDialog.isShowing());
        CreateNewInstance link = next(screen, CreateNewInstance.class);
        String code = ((TextView) link.findViewById(R.id.codeTextView)).getText().toString();
        // The code is four hex digits, a dash and four more; the message shows the code if the
        // match fails.
        assertTrue(code, code.matches("[0-9A-F]{4}-[0-9A-F]{4}"));
        link.Done(null);

        // onResume() is called directly to reload the rows once the link screen is done.
        screen.onResume();
        settle(() -> screen.instancesLayout.getChildCount() == 1);
        View row = screen.instancesLayout.getChildAt(0);
        assertEquals("Connected", text(row, R.id.statusTextView));
        assertEquals(View.GONE, screen.placeholderLayout.getVisibility());

        // the trial plan links one account
        screen.addConnectionButton.performClick();
        assertEquals("You can connect only 1 accounts", toast());

        row.findViewById(R.id.reloginLL).performClick();
        // Relogin and delete both ask for confirmation; the positive button goes ahead.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> !screen.pDialog.isShowing());
        CreateNewInstance relink = next(screen, CreateNewInstance.class);
        // Relinking shows a new code, not the first one.
        assertNotEquals(code, ((TextView) relink.findViewById(R.id.codeTextView)).getText().toString());

        row.findViewById(R.id.moredetialsLL).performClick();
        InstanceDetails details = next(screen, InstanceDetails.class);
        details.Campaigns(null);
        CampaignsList campaigns = next(details, CampaignsList.class);
        // The details screen passes the row's id as accountId and its token as instanceId to
        // campaigns, and the token as INSTANCE_ID to chatbots.
        assertEquals(text(row, R.id.idTextView), campaigns.accountId);
        assertEquals(text(row, R.id.tokenTextView), campaigns.instanceId);
        details.Chatbots(null);
        assertEquals(text(row, R.id.tokenTextView), next(details, ChatbotList.class).getIntent().getStringExtra("INSTANCE_ID"));

        row.findViewById(R.id.deleteLL).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> screen.instancesLayout.getChildCount() == 0);
        // The backend's instance list for the team is now empty as well.
        assertTrue(post("users_data.php", "action", "get_instances", "team_id", prefs().getString("team_id", "")).contains("\"data\":[]"));

        // the deleted account no longer counts against the limit
        screen.addConnectionButton.performClick();
        settle(() -> !screen.pDialog.isShowing());
        next(screen, CreateNewInstance.class);

        // an account the server no longer knows: the refusal shows and the row stays
        screen.onResume();
        settle(() -> screen.instancesLayout.getChildCount() == 1);
        View linked = screen.instancesLayout.getChildAt(0);
        // The account is dropped on the backend first, so the app's delete is refused.
        post("sessions.php", "action", "delete_instance", "team_id", prefs().getString("team_id", ""),
                "instance_id", text(linked, R.id.tokenTextView));
        linked.findViewById(R.id.deleteLL).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> !screen.pDialog.isShowing());
        assertEquals("Unknown instance", toast());
        assertEquals(1, screen.instancesLayout.getChildCount());
    }
}
