/*
 * Covers the profile screen and the plans screen reached from it: counts built from backend
 * campaign and chatbot rows, the help link, logout, profile editing and buying a plan. profile()
 * creates an account and sets its country code through users_data.php before sign-in. It then
 * waits for the session reply, so the screens show the code the test chose. The country code
 * decides whether prices show in rupees or dollars and which currency an order records. A paid
 * plan records an order in backend.state.orders and opens checkout only while promo.billing.key is
 * set; onPaymentSuccess then moves the user to that plan.
 */
package com.mivitra.whatspromotion;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.hbb20.CountryCodePicker;
import com.mivitra.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import stubs.backend.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfilePlansTest extends AppTestBase {

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Arguments must come in key, value pairs; with an odd count, kv[i + 1] reads past the end on
     * the last key.
     */
    private static Map<String, String> row(String... kv) {
        Map<String, String> r = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put(kv[i], kv[i + 1]);
        return r;
    }

    /**
     * Finds the backend row by the email stored in use_mail, so it reflects server-side changes
     * made during the test.
     */
    private static Map<String, String> user() {
        return State.first(backend.state.users, "email", prefs().getString("use_mail", ""));
    }

    /** The profile screen, from the main screen, of a new account with the country code. */
    private static FullDetailsActivity profile(String countryCode) throws Exception {
        String email = newAccount();
        // The country code is set on the server before sign-in so that the session reply carries
        // it into the app.
        post("users_data.php", "action", "update_user", "user_email", email, "user_country_code", countryCode);
        MainScreen main = open(signIn(email), MainScreen.class);
        settle(() -> prefs().contains("PLAN_ID_1"));
        main.ViewDetails(null);
        return next(main, FullDetailsActivity.class);
    }

    @Test
    public void profileCountsTheTeamsCampaignsAndChatbotsAndTogglesDetails() throws Exception {
        MainScreen main = mainScreen();
        String team = prefs().getString("team_id", "");
        // Two campaigns belong to the team and one to another: 5+2 gives total 7, 3+2 gives sent
        // 5, 1+0 gives failed 1, and the other team's 9 must not be counted.
        backend.state.campaigns.add(row("team_id", team, "total", "5", "sent", "3", "failed", "1"));
        backend.state.campaigns.add(row("team_id", team, "total", "2", "sent", "2", "failed", "0"));
        backend.state.campaigns.add(row("team_id", "other", "total", "9", "sent", "9", "failed", "0"));
        // Both chatbot rows count towards chatbotSent (2), while autoSent is 1, matching the
        // single row with run "1".
        backend.state.chatbots.add(row("team_id", team, "run", "1"));
        backend.state.chatbots.add(row("team_id", team, "run", "0"));
        main.ViewDetails(null);
        FullDetailsActivity p = next(main, FullDetailsActivity.class);
        // The counts read "0" until the reply arrives, so the wait ends when totalBulk changes.
        settle(() -> !text(p, R.id.totalBulk).equals("0"));
        assertEquals("7", text(p, R.id.totalBulk));
        assertEquals("5", text(p, R.id.sentBulk));
        assertEquals("1", text(p, R.id.failedBulk));
        assertEquals("2", text(p, R.id.chatbotSent));
        assertEquals("1", text(p, R.id.autoSent));
        assertEquals("Free Trial till " + user().get("expiration_date"), text(p, R.id.planDetailsTextView));

        View details = p.findViewById(R.id.detailsLayout);
        View arrow = p.findViewById(R.id.detailsArrowImageView);
        // Each tap on the card toggles the details section and swaps the arrow drawable between up
        // and right.
        p.findViewById(R.id.varientCardView).performClick();
        assertEquals(View.VISIBLE, details.getVisibility());
        assertEquals(R.drawable.ic_arrow_up, shadowOf(arrow.getBackground()).getCreatedFromResId());
        p.findViewById(R.id.varientCardView).performClick();
        assertEquals(View.GONE, details.getVisibility());
        assertEquals(R.drawable.ic_right_arrow, shadowOf(arrow.getBackground()).getCreatedFromResId());
    }

    @Test
    public void helpOpensWhatsAppToSupportWithTheUsersDetails() throws Exception {
        FullDetailsActivity p = profile("+91");
        p.PaymentHelp(null);
        Uri uri = shadowOf(p).getNextStartedActivity().getData();
        // The link must begin with the phone parameter for support, and its text parameter carries
        // mobile, email and plan name, one per line.
        assertTrue(uri.getEncodedQuery().startsWith("phone=+15550100100&"));
        assertEquals("Hello WhatsPromotion\nWe need help\nMobile : 9876543210\nEmail  : "
                + prefs().getString("use_mail", "") + "\nPlan Name : Free Trial\n", uri.getQueryParameter("text"));
    }

    @Test
    public void logoutAsksThenClearsTheSessionAndReturnsToTheLauncher() throws Exception {
        FullDetailsActivity p = profile("+91");
        p.logoutButton(null);
        assertEquals("Are you sure you want to logout?", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The default of true means this passes only if false was actually written, not if the key
        // was merely removed.
        assertFalse(prefs().getBoolean("account_session", true));
        assertEquals(MainActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        assertTrue(p.isFinishing());
        // With the session cleared, the launcher routes to the welcome slider again.
        assertEquals(WelcomeSliderActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void editProfileShowsTheStoredProfileAndSavesIt() throws Exception {
        FullDetailsActivity p = profile("+44");
        p.editAccount(null);
        EditAccountActivity edit = next(p, EditAccountActivity.class);
        // The form is filled from the stored profile, and the picker shows the +44 that profile()
        // set on the server.
        assertEquals("Asha", text(edit, R.id.username_edit_text));
        assertEquals("Asha Sarees", text(edit, R.id.business_edit_text));
        assertEquals("Retail", text(edit, R.id.brand_edit_text));
        assertEquals("9876543210", text(edit, R.id.mobile_edit_text));
        assertEquals("+44", ((CountryCodePicker) edit.findViewById(R.id.ccp)).getSelectedCountryCodeWithPlus());

        ((TextView) edit.findViewById(R.id.username_edit_text)).setText("Asha Rao");
        // Only the name was changed; the other fields keep their stored values when saved.
        edit.SaveButton(null);
        // The edit screen finishing marks that the save reply was handled.
        settle(edit::isFinishing);
        Map<String, String> user = user();
        assertEquals("Asha Rao", user.get("fullname"));
        assertEquals("+44", user.get("country_code"));
        assertEquals("Asha Rao", prefs().getString("user_name", ""));
        assertEquals("+44", prefs().getString("country_calling_code", ""));
        assertEquals("100", prefs().getString("whatsapp_bulk_max_contact_group", ""));
    }

    @Test
    public void editProfileStopsAtTheFirstEmptyFieldAndSendsNothing() throws Exception {
        FullDetailsActivity p = profile("+91");
        p.editAccount(null);
        EditAccountActivity edit = next(p, EditAccountActivity.class);
        TextInputEditText name = edit.findViewById(R.id.username_edit_text), business = edit.findViewById(R.id.business_edit_text),
                mobile = edit.findViewById(R.id.mobile_edit_text);
        // The count of dialogs shown so far is taken first; an unchanged count afterwards means no
        // request began.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Business is empty and mobile too short at once, yet only business gets an error, so
        // checking stops at the first failing field in form order.
        business.setText("");
        mobile.setText("1234");
        edit.SaveButton(null);
        assertNull(name.getError());
        assertEquals("Please Enter Here", business.getError().toString());
        assertNull(mobile.getError());
        business.setText("New Name");
        edit.SaveButton(null);
        // Once business is filled, the next failing field, the four-digit mobile, gets its error.
        assertEquals("Please Enter Mobile Number", mobile.getError().toString());
        // no request started: its progress dialog never showed
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void plansShowThePlanAndRupeesAndAPaidPlanOpensCheckoutUntilAPaymentIsReported() throws Exception {
        FullDetailsActivity p = profile("+91");
        p.Plans(null);
        PlansActivity plans = next(p, PlansActivity.class);
        assertEquals("Current Plan : Free Trial", text(plans, R.id.currentPlanTextView));
        assertEquals("Valid Up To : " + user().get("expiration_date"), text(plans, R.id.validUptoTextView));
        assertEquals("Pay ₹199", text(plans, R.id.basicPlanButton));
        assertEquals("Pay ₹399", text(plans, R.id.standardPlanButton));
        assertEquals("Pay ₹499", text(plans, R.id.premiumPlanButton));

        // The current order count is the index that the new order will take.
        int orders = backend.state.orders.size();
        // The billing key is read from a system property and cleared in finally, so later tests
        // start without one.
        System.setProperty("promo.billing.key", "rzp_test_standin");
        try {
            plans.StandardPlanButton(null);
            // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below
            // can still take it.
            settle(() -> shadowOf(plans).peekNextStartedActivity() != null);
        } finally {
            System.clearProperty("promo.billing.key");
        }
        assertEquals("com.razorpay.CheckoutActivity", shadowOf(plans).getNextStartedActivity().getComponent().getClassName());
        Map<String, String> order = backend.state.orders.get(orders);
        // For a +91 account the standard plan is product code 3 at 399 INR, the amount stored as
        // PLAN_AMOUNT_3.
        assertEquals("3", order.get("product_code"));
        assertEquals("399", order.get("amount"));
        assertEquals("INR", order.get("currency"));
        // Placing the order leaves the stored plan unchanged; only a reported payment changes it.
        assertEquals("Free Trial", prefs().getString("user_plan_name", ""));

        // The success callback is called directly, as the checkout would report it; the plan name
        // becoming Standard Plan marks the update as handled.
        plans.onPaymentSuccess("pay_test");
        settle(() -> "Standard Plan".equals(prefs().getString("user_plan_name", "")));
        assertEquals("3", user().get("plan_id"));
        // The standard plan gives number_accounts 2, where a new free-trial account gets 1 in
        // SignInTest.
        assertEquals("2", prefs().getString("number_accounts", ""));
        assertEquals(MainScreen.class.getName(), shadowOf(plans).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void plansOutsideIndiaAreInDollarsAndTheFreePlanIsAlreadyAvailed() throws Exception {
        FullDetailsActivity p = profile("+1");
        p.Plans(null);
        PlansActivity plans = next(p, PlansActivity.class);
        // A +1 account sees dollar prices: 4, 8 and 10 for the three paid plans.
        assertEquals("Pay $4", text(plans, R.id.basicPlanButton));
        assertEquals("Pay $8", text(plans, R.id.standardPlanButton));
        assertEquals("Pay $10", text(plans, R.id.premiumPlanButton));
        plans.FreePlanButton(null);
        // The free plan cannot be taken twice, so only a toast is shown and no order is placed.
        assertEquals("It's Already Availed", toast());
        // with no billing key set the checkout does not open and the plan stays
        plans.BasicPlanButton(null);
        settle(() -> toast().startsWith("Error in payment: "));
        assertNull(shadowOf(plans).getNextStartedActivity());
        // The order is still recorded, with USD as its currency, before the payment fails.
        assertEquals("USD", backend.state.orders.get(backend.state.orders.size() - 1).get("currency"));
    }
}
