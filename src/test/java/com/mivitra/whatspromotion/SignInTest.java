/*
 * Covers signing in from the app's start. A known email stores the session and opens the main
 * screen, a cancelled account chooser stays on sign-in, and an unknown email goes through the
 * sign-up form before it can sign in. loginScreen() reaches sign-in as a user does, from the
 * launcher through the welcome slider. signInOn() chooses the account and waits for the next
 * started activity. That is MainScreen or EditAccountActivity, depending on whether the email has
 * a backend row. The form tests check each field's error and that a failing save sends no request.
 */
package com.mivitra.whatspromotion;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.mivitra.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import stubs.backend.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTestBase {

    /** The sign-in screen as the user reaches it from the app's start, with no session. */
    private static LoginActivity loginScreen() {
        WelcomeSliderActivity welcome = open(launch(), WelcomeSliderActivity.class);
        welcome.GetStarted(null);
        return next(welcome, LoginActivity.class);
    }

    private static Intent signInOn(LoginActivity login, String email) {
        chooseAccount(login, email);
        // The intent is only peeked while waiting and then taken, so a later call on the same
        // screen starts with an empty queue.
        settle(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    /**
     * Writes straight to the form's four public edit-text fields, in the order name, business,
     * category, mobile.
     */
    private static void fill(EditAccountActivity form, String name, String business, String category, String mobile) {
        form.usernameEditText.setText(name);
        form.businessEditText.setText(business);
        form.brandEditText.setText(category);
        form.mobileEditText.setText(mobile);
    }

    @Test
    public void knownEmailStoresTheSessionAndOpensTheMainScreen() throws Exception {
        String email = newAccount();
        Map<String, String> user = State.first(backend.state.users, "email", email);
        MainScreen main = open(signInOn(loginScreen(), email), MainScreen.class);
        assertTrue(prefs().getBoolean("account_session", false));
        assertEquals(email, prefs().getString("use_mail", ""));
        assertEquals(user.get("team_id"), prefs().getString("team_id", ""));
        assertEquals(user.get("access_token"), prefs().getString("access_token", ""));
        // number_accounts comes from the plan's permissions, which arrive as JSON text
        assertEquals("1", prefs().getString("number_accounts", ""));
        assertEquals("Asha Sarees", ((android.widget.TextView) main.findViewById(R.id.businessNameTextView)).getText().toString());
    }

    @Test
    public void cancelledChooserShowsCancelledAndStaysOnSignIn() {
        LoginActivity login = loginScreen();
        login.sendOTPButton(null);
        Intent chooser = shadowOf(login).getNextStartedActivityForResult().intent;
        // The chooser was started for a result; clearing the queue means the null check below sees
        // only what the cancelled result might start.
        shadowOf(login).clearNextStartedActivities();
        // RESULT_CANCELED with null data is what the chooser returns when the user backs out.
        shadowOf(login).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals("CANCELLED", toast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(prefs().getBoolean("account_session", false));
    }

    @Test
    public void unknownEmailSignsUpThroughTheFormThenSignsIn() throws Exception {
        String email = "newcomer@example.com";
        LoginActivity login = loginScreen();
        EditAccountActivity form = open(signInOn(login, email), EditAccountActivity.class);
        // The chosen email reaches the form as EMAIL_ID, and no backend row exists until the form
        // is saved.
        assertEquals(email, form.getIntent().getStringExtra("EMAIL_ID"));
        assertNull(State.first(backend.state.users, "email", email));

        fill(form, "Ravi Kumar", "Ravi Electricals", "Electronics", "9812345678");
        form.SaveButton(null);
        // The form finishing marks that the sign-up reply was handled.
        settle(form::isFinishing);

        Map<String, String> user = State.first(backend.state.users, "email", email);
        assertEquals("Ravi Kumar", user.get("fullname"));
        assertEquals("Ravi Electricals", user.get("business_name"));
        assertEquals("Electronics", user.get("business_category"));
        assertEquals("9812345678", user.get("mobile_number"));
        // The code comes from the picker's default, so only its leading plus is checked.
        assertTrue(user.get("country_code").startsWith("+"));
        assertEquals("2", user.get("status"));
        assertEquals(user.get("team_id"), prefs().getString("team_id", ""));
        assertEquals(user.get("plan_name"), prefs().getString("user_plan_name", ""));
        assertEquals("Updated Successfully", toast());

        // back on the sign-in screen, signing in again reaches the main screen
        MainScreen main = open(signInOn(login, email), MainScreen.class);
        assertEquals(email, ((android.widget.TextView) main.findViewById(R.id.emailIDTextView)).getText().toString());
    }

    @Test
    public void formWithAFieldMissingOrAShortMobileShowsItsErrorAndSendsNothing() {
        String email = "incomplete@example.com";
        EditAccountActivity form = open(signInOn(loginScreen(), email), EditAccountActivity.class);

        // Each round leaves one field empty or short and checks that field's error; business and
        // category share the message "Please Enter Here".
        fill(form, "", "Ravi Electricals", "Electronics", "9812345678");
        form.SaveButton(null);
        assertEquals("Please Enter Name", String.valueOf(form.usernameEditText.getError()));

        fill(form, "Ravi Kumar", "", "Electronics", "9812345678");
        form.SaveButton(null);
        assertEquals("Please Enter Here", String.valueOf(form.businessEditText.getError()));

        fill(form, "Ravi Kumar", "Ravi Electricals", "", "9812345678");
        form.SaveButton(null);
        assertEquals("Please Enter Here", String.valueOf(form.brandEditText.getError()));

        // A four-digit mobile is rejected, the same as an empty field.
        fill(form, "Ravi Kumar", "Ravi Electricals", "Electronics", "1234");
        form.SaveButton(null);
        assertEquals("Please Enter Mobile Number", String.valueOf(form.mobileEditText.getError()));

        // A save that passed validation would show a progress dialog; none showing, and no backend
        // row for the email, means none of the four saves sent a request.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress == null || !progress.isShowing());
        assertFalse(form.isFinishing());
        assertNull(State.first(backend.state.users, "email", email));
    }
}
