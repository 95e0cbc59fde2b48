/*
 * Exercises the main screen against the backend state held in the test. It covers what the session
 * reply shows and stores, the update and account-disabled dialogs, the exit dialog and navigation
 * from the menu and buttons. Tests change backend.state under a lock on it, since the replies are
 * built from that object. They then relaunch the screen so that it asks for the session again.
 * Each relaunch waits on a preference that the reply writes, so assertions run only after the
 * reply is handled. Catalogue settings changed by a test are put back in a finally block.
 */
package com.mivitra.whatspromotion;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mivitra.AppTestBase;
import com.mivitra.LeadsExtractor.LeadsExtractorActivity;
import com.mivitra.groups.GroupList;
import com.mivitra.manageinstances.ManageInstances;
import com.mivitra.moreapps.MoreAppsActivity;
import com.mivitra.templates.TemplateList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.backend.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestBase {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The appcompat alertTitle id is used because these dialogs are androidx AlertDialogs.
     */
    private static String title(AlertDialog d) {
        return ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** The view showing the text, clicked as the user taps it. */
    private static boolean click(View v, String label) {
        // Depth-first search: a TextView whose text equals the label is clicked and its
        // performClick result returned; otherwise each child of a ViewGroup is searched in order,
        // stopping at the first click. performClick returns true only when a click listener ran,
        // so a matching view with no listener counts as not found and the search goes on.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) {
            return v.performClick();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (click(((ViewGroup) v).getChildAt(i), label)) return true;
            }
        }
        return false;
    }

    /** With a stored session the launcher opens the main screen, which asks get_session again. */
    private static MainScreen relaunch(BooleanSupplier replied) {
        // With a stored session the launcher's intent targets MainScreen, as LaunchTest checks.
        MainScreen main = open(launch(), MainScreen.class);
        settle(replied);
        return main;
    }

    @Test
    public void sessionShowsPlanBusinessAndEmailAndStoresPlansAndSettings() throws Exception {
        String email = newAccount();
        Intent intent = signIn(email);
        Map<String, String> user = State.first(backend.state.users, "email", email);
        synchronized (backend.state) {
            // changed on the server since sign-in: get_session brings it in
            user.put("business_name", "Asha Silk House");
        }
        MainScreen main = open(intent, MainScreen.class);
        // PLAN_ID_1 appears in preferences once the session reply has been stored.
        settle(() -> prefs().contains("PLAN_ID_1"));

        // The subscription line is the plan name followed by the expiration date in parentheses.
        assertEquals(user.get("plan_name") + " (" + user.get("expiration_date") + ")",
                text(main, R.id.subscriptionDetailsTextview));
        assertEquals("Asha Silk House", text(main, R.id.businessNameTextView));
        assertEquals(email, text(main, R.id.emailIDTextView));
        assertEquals("Asha Silk House", prefs().getString("user_business_name", ""));

        // Plans are stored as flat keys with the plan number as suffix: PLAN_ID_1 belongs to plan
        // 1, while PLAN_NAME_2, PLAN_AMOUNT_3 and PLAN_DOLLER_4 are fields of plans 2, 3 and 4.
        assertEquals("1", prefs().getString("PLAN_ID_1", ""));
        assertEquals("Basic Plan", prefs().getString("PLAN_NAME_2", ""));
        assertEquals("399", prefs().getString("PLAN_AMOUNT_3", ""));
        assertEquals("10", prefs().getString("PLAN_DOLLER_4", ""));
        JSONObject settings = backend.state.catalogue.getJSONObject("settings");
        assertEquals(settings.getString("support_number"), prefs().getString("support_number", ""));
        assertEquals(settings.getString("video_link"), prefs().getString("video_link", ""));
        assertEquals(settings.getString("app_link"), prefs().getString("app_link", ""));
        // The server's versioncode is stored under the key version_code, unlike the other
        // settings, which keep the server's name.
        assertEquals(settings.getString("versioncode"), prefs().getString("version_code", ""));
        assertNull(dialog());
    }

    @Test
    public void forcedUpdateAboveVersion12AndADisabledAccountShowTheirDialogs() throws Exception {
        mainScreen();
        String email = prefs().getString("use_mail", "");
        JSONObject settings = backend.state.catalogue.getJSONObject("settings");
        // The three steps form a table: 13 without force_update gives no dialog, and 12 with
        // force_update gives none either. 13 with force_update shows the update dialog, so both
        // the flag and a version above 12 are needed.
        try {
            synchronized (backend.state) {
                settings.put("versioncode", "13");
            }
            // Each relaunch waits on the value changed in that step; a condition that was already
            // true would let the assertions run before the reply.
            relaunch(() -> prefs().getString("version_code", "").equals("13"));
            assertNull("not forced: no dialog", dialog());

            synchronized (backend.state) {
                settings.put("versioncode", "12").put("force_update", true);
            }
            relaunch(() -> prefs().getBoolean("force_update", false));
            assertNull("forced but not newer: no dialog", dialog());

            synchronized (backend.state) {
                settings.put("versioncode", "13");
            }
            relaunch(() -> prefs().getString("version_code", "").equals("13"));
            assertEquals("New Update Alert", title(dialog()));
        } finally {
            // Runs even when an assertion fails, restoring version 12 without a forced update for
            // later tests that share the catalogue.
            synchronized (backend.state) {
                settings.put("versioncode", "12").put("force_update", false);
            }
        }

        synchronized (backend.state) {
            // Status "0" marks the account as disabled; the reply stores it as user_status.
            State.first(backend.state.users, "email", email).put("status", "0");
        }
        relaunch(() -> prefs().getString("user_status", "").equals("0"));
        assertEquals("Account Disable Alert", title(dialog()));
    }

    @Test
    public void aReplyAfterTheScreenClosedOpensNoDialog() throws Exception {
        mainScreen();
        Intent intent = launch();
        synchronized (backend.state) {
            // the stand-in answers once the screen is gone
            State.first(backend.state.users, "email", prefs().getString("use_mail", "")).put("status", "0");
            // The screen is set up and destroyed while the lock on backend.state is held, so its
            // session request cannot be answered before it is gone.
            Robolectric.buildActivity(MainScreen.class, intent).setup().pause().stop().destroy();
        }
        // user_status turning "0" shows that the late reply was still handled and stored, even
        // though no dialog follows.
        settle(() -> prefs().getString("user_status", "").equals("0"));
        assertNull(dialog());
    }

    @Test
    public void backAsksBeforeExiting() throws Exception {
        MainScreen main = mainScreen();
        main.onBackPressed();
        AlertDialog exit = dialog();
        assertTrue(((TextView) exit.findViewById(android.R.id.message)).getText().toString().startsWith("Thank you for joining us"));
        // The neutral button only closes the dialog and keeps the screen open; the positive button
        // below finishes it.
        exit.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void premiumItemAndEachButtonOpenTheirScreens() throws Exception {
        MainScreen main = mainScreen();
        shadowOf(main).clickMenuItem(R.id.action_premium);
        assertTrue(next(main, PlansActivity.class) instanceof PlansActivity);

        // Each pair is a button label and the activity it must start; labels are found by their
        // text in the view tree.
        Object[][] buttons = {{"View Details", FullDetailsActivity.class}, {"Manage Instances", ManageInstances.class},
                {"Manage Groups", GroupList.class}, {"Manage Templates", TemplateList.class},
                {"Business Leads", LeadsExtractorActivity.class}, {"More Apps", MoreAppsActivity.class},
                {"About App", FAQActivity.class}};
        for (Object[] b : buttons) {
            assertTrue(b[0].toString(), click(main.getWindow().getDecorView(), b[0].toString()));
            // getNextStartedActivity removes the intent it returns, so each pass reads only the
            // activity started by its own click.
            assertEquals(b[0].toString(), ((Class<?>) b[1]).getName(),
                    shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        // Watch Tutorial opens no screen of the app; it sends an ACTION_VIEW intent for the stored
        // video_link.
        assertTrue(click(main.getWindow().getDecorView(), "Watch Tutorial"));
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(prefs().getString("video_link", ""), video.getDataString());
    }
}
