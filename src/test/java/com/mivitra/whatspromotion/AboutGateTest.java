/*
 * Checks, under Robolectric, the FAQ screen, the plan-expiry gate on the business-leads screen,
 * and the app's declared instance-ID service. Each test builds its start screen from AppTestBase
 * helpers and calls the activities' click handlers directly. It then inspects the next started
 * activity, the shown dialog or the log. The expiry test edits the account's expiration_date in
 * backend state before sign-in, so the session that the main screen receives already carries the
 * ended plan.
 */
package com.mivitra.whatspromotion;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.mivitra.AppTestBase;
import com.mivitra.LeadsExtractor.LeadsExtractorActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.backend.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AboutGateTest extends AppTestBase {

    @Test
    public void aboutListsTheQuestionsAndATapOpensAndClosesAnAnswer() throws Exception {
        MainScreen main = mainScreen();
        main.AboutApp(null);
        FAQActivity faq = next(main, FAQActivity.class);
        ViewGroup list = faq.findViewById(R.id.faqLinearLayout);
        // Nine rows are expected, so index 8 below is the last one; adding or removing a question
        // shifts both numbers.
        assertEquals(9, list.getChildCount());
        View row = list.getChildAt(8);
        assertEquals("How do I edit my name and business name?", ((TextView) row.findViewById(R.id.headingTextView)).getText().toString());
        View answer = row.findViewById(R.id.messageTextView);
        assertEquals(View.GONE, answer.getVisibility());
        row.findViewById(R.id.expandImageView).performClick();
        assertEquals(View.VISIBLE, answer.getVisibility());
        // Opening row 8 must leave its neighbour at index 7 collapsed, so each row's answer opens
        // on its own.
        assertEquals(View.GONE, list.getChildAt(7).findViewById(R.id.messageTextView).getVisibility());
        // A second tap on the same arrow hides the answer again, so the arrow toggles rather than
        // only opening.
        row.findViewById(R.id.expandImageView).performClick();
        assertEquals(View.GONE, answer.getVisibility());
    }

    /** A signed-in main screen for an account whose plan ends on the given date. */
    private static MainScreen planEnding(String date) throws Exception {
        String email = newAccount();
        // The date is written into the backend user row before sign-in so that the session reply
        // brings it to the app.
        State.first(backend.state.users, "email", email).put("expiration_date", date);
        MainScreen main = open(signIn(email), MainScreen.class);
        // PLAN_ID_1 appearing in preferences marks that the main screen's session reply has been
        // stored, so later screens read the changed date.
        settle(() -> prefs().contains("PLAN_ID_1"));
        return main;
    }

    @Test
    public void anEndedPlanShowsTheExpiryDialogWhoseYesOpensThePlans() throws Exception {
        MainScreen main = planEnding("2020-01-31");
        main.BusinessLeads(null);
        LeadsExtractorActivity leads = next(main, LeadsExtractorActivity.class);
        // The dialog shows over the leads screen itself, and it cannot be cancelled, so one of its
        // buttons must be pressed.
        assertEquals("Subscription Expired", ((TextView) dialog().findViewById(R.id.alertTitle)).getText().toString());
        assertFalse(shadowOf(dialog()).isCancelable());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click before the started activity and
        // the finishing state are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlansActivity.class.getName(), shadowOf(leads).getNextStartedActivity().getComponent().getClassName());
        assertTrue(leads.isFinishing());

        // A second visit checks the negative button: it closes the leads screen without starting
        // the plans screen.
        main.BusinessLeads(null);
        LeadsExtractorActivity again = next(main, LeadsExtractorActivity.class);
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void aRunningPlanOpensTheScreenWithoutADialog() throws Exception {
        MainScreen main = mainScreen();
        main.BusinessLeads(null);
        LeadsExtractorActivity leads = next(main, LeadsExtractorActivity.class);
        // The account from mainScreen() keeps its own expiration date, so no dialog appears and
        // the leads screen stays open.
        assertNull(dialog());
        assertFalse(leads.isFinishing());
    }

    @Test
    public void theTokenEventStartsTheDeclaredServiceWhichLogsTheToken() {
        // The intent is limited to the app's own package, so resolveService can only match a
        // service this app declares for that action.
        Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(event, 0);
        assertEquals(MyFirebaseInstanceIdService.class.getName(), info.serviceInfo.name);
        // The service is started with flags 0 and start id 1; the first entry under its log tag
        // must carry the current token.
        Robolectric.buildService(MyFirebaseInstanceIdService.class, event).create().startCommand(0, 1);
        assertEquals("Refreshed token: " + FirebaseInstanceId.getInstance().getToken(),
                ShadowLog.getLogsForTag(MyFirebaseInstanceIdService.Firebase_Tag).get(0).msg);
    }
}
