package com.mivitra.LeadsExtractor;

import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mivitra.AppTestBase;
import com.mivitra.whatspromotion.MainScreen;
import com.mivitra.whatspromotion.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.URLEncoder;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LeadsExtractorTest extends AppTestBase {

    /** A results page as ChromeHelper describes it, with the clicked business in its detail panel. */
    static String page(String detail) {
        // Each page carries the same two result entries and the next link, so only the detail
        // panel differs from one call to the next.
        return "<html><body><div class=\"lead-result\">1</div><div class=\"lead-result\">2</div>"
                + "<a class=\"lead-next\">Next</a><div id=\"lead-detail\">" + detail + "</div></body></html>";
    }

    static String page(String name, String phone, String address) {
        // The name, phone and address go into their own spans; the rating is fixed at 4.5.
        return page("<h2 class=\"lead-name\">" + name + "</h2><span class=\"lead-phone\">" + phone
                + "</span><span class=\"lead-address\">" + address + "</span><span class=\"lead-rating\">4.5</span>");
    }

    /** The leads button's search form, filled and submitted; the host finishes loading the search. */
    static WebScraper search(MainScreen main, String keyword, String location) {
        main.BusinessLeads(null);
        LeadsExtractorActivity form = next(main, LeadsExtractorActivity.class);
        form.keywordEditText.setText(keyword);
        form.locationEditText.setText(location);
        form.StartExtractor(null);
        WebScraper scraper = next(form, WebScraper.class);
        // The scraper has already asked the WebView to load the search while it was being set up,
        // and reading that URL back gives the address to replay below.
        String url = shadowOf(scraper.webView).getLastLoadedUrl();
        WebViewClient client = shadowOf(scraper.webView).getWebViewClient();
        // These calls follow the order a real load would fire them in: page started, then page
        // finished.
        client.onPageStarted(scraper.webView, url, null);
        client.onPageFinished(scraper.webView, url);
        // the scraper starts clicking results a second after the page has loaded
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return scraper;
    }

    /** The host runs OuterScript on the page: its HTML comes back as a source:// URL. */
    static void receive(WebScraper scraper, String html) throws Exception {
        // URLEncoder writes spaces as '+', so each '+' becomes %20. A literal '+' in the HTML is
        // already encoded as %2B and survives, so "+91" arrives as "%2B91".
        String url = "source://" + URLEncoder.encode(html, "UTF-8").replace("+", "%20");
        assertTrue(shadowOf(scraper.webView).getWebViewClient().shouldOverrideUrlLoading(scraper.webView, url));
    }

    /** The run ends once the scraper thread sees the stop and opens the results. */
    static LeadsContactsActivity results(WebScraper scraper) {
        // This polls until the scraper has finished itself; by then the intent for the results
        // screen is waiting for next to take.
        settle(scraper::isFinishing);
        return next(scraper, LeadsContactsActivity.class);
    }

    static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void searchFormChecksItsFieldsThenOpensTheScraperOrTheCaptchaPage() throws Exception {
        MainScreen main = mainScreen();
        main.BusinessLeads(null);
        LeadsExtractorActivity form = next(main, LeadsExtractorActivity.class);

        form.StartExtractor(null);
        // The keyword is checked first and the check stops there, so the location field gets no
        // error while the keyword is blank.
        assertEquals("Please Enter Business Keyword", form.keywordEditText.getError().toString());
        assertNull(form.locationEditText.getError());
        form.keywordEditText.setText("car repair");
        form.StartExtractor(null);
        assertEquals("Please Enter Area / Location", form.locationEditText.getError().toString());
        // Nothing is started while either field fails its check.
        assertNull(shadowOf(form).peekNextStartedActivity());

        form.locationEditText.setText("New York");
        form.StartExtractor(null);
        WebScraper scraper = next(form, WebScraper.class);
        // Spaces inside each field become '+', while the joining " in " keeps its spaces; the URL
        // embeds that string unchanged.
        assertEquals("car+repair in New+York", scraper.SEARCH);
        assertEquals("https://www.google.com/search?tbm=lcl&q=car+repair in New+York",
                shadowOf(scraper.webView).getLastLoadedUrl());
        assertEquals("Please Wait\nLoading Search...", text(scraper.progress));

        // The captcha page opens from the same form and loads a fixed search for "business",
        // whatever the fields hold.
        form.Captcha(null);
        GoogleCaptchaActivity captcha = next(form, GoogleCaptchaActivity.class);
        assertEquals("https://www.google.com/search?tbm=lcl&q=business", shadowOf(captcha.webView).getLastLoadedUrl());
    }

    @Test
    public void scrapeAddsEachNewLeadAndStopOpensTheResults() throws Exception {
        WebScraper scraper = search(mainScreen(), "pizza", "Pune");
        assertEquals("Extracting Leads...", text(scraper.progress));

        receive(scraper, page("Pizza Point", "020-555 1234", "1 MG Road"));
        assertEquals("1 leads extracted", text(scraper.tv));
        assertEquals("Pizza Point added successfully", text(scraper.tv2));
        // The same name and address with the phone punctuated differently is not added again; the
        // count only reaches 2 with Slice House.
        receive(scraper, page("Pizza Point", "020 555-1234", "1 MG Road"));
        receive(scraper, page("Slice House", "020 555 9876", "2 FC Road"));
        assertEquals("2 leads extracted", text(scraper.tv));
        // a number with its "+" or with its area code in brackets
        receive(scraper, page("Naan Stop", "+91 20 555 4321", "3 JM Road"));
        receive(scraper, page("Wok Inn", "(020) 555 4322", "4 JM Road"));
        // Indexes 2 and 3 are the fourth and fifth pages, because the duplicate was dropped. Both
        // get +91: one already had it, the other is a bracketed local number whose leading 0 is
        // dropped before the account's code is put in front.
        assertEquals("+91205554321 +91205554322", WebScraper.contactsData.get(2).getContactNumber() + " "
                + WebScraper.contactsData.get(3).getContactNumber());

        // Stopping only changes the label at once; the thread sees the stop later, which is why
        // results has to wait.
        scraper.stop(null);
        assertEquals("Stopping Please Wait...", text(scraper.tv));
        LeadsContactsActivity results = results(scraper);
        // All four leads arrive ticked, so the selected count matches the list size.
        assertEquals("4 Contacts Selected", text(results.selectedCountView));
        assertEquals(4, results.contactsListView.getAdapter().getCount());
        TextView number = results.contactsListView.getChildAt(0).findViewById(R.id.contactNumberTextView);
        assertEquals("+91205551234", text(number));
        assertEquals("2 FC Road", WebScraper.contactsData.get(1).getContactAdress());
    }

    @Test
    public void closingTheScraperEndsItsThreadAndOpensNoResults() throws Exception {
        MainScreen main = mainScreen();
        main.BusinessLeads(null);
        LeadsExtractorActivity form = next(main, LeadsExtractorActivity.class);
        form.keywordEditText.setText("pizza");
        form.locationEditText.setText("Pune");
        form.StartExtractor(null);
        // The activity is built with its own controller rather than with next, so the test can
        // later take it through pause, stop and destroy.
        ActivityController<WebScraper> controller = Robolectric.buildActivity(WebScraper.class,
                shadowOf(form).getNextStartedActivity()).setup();
        WebScraper scraper = controller.get();
        String url = shadowOf(scraper.webView).getLastLoadedUrl();
        WebViewClient client = shadowOf(scraper.webView).getWebViewClient();
        client.onPageStarted(scraper.webView, url, null);
        client.onPageFinished(scraper.webView, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The test waits for the scraper thread to be running before tearing down, so it is a live
        // thread that destroy has to end.
        settle(scraper.scraperThread::isAlive);

        controller.pause().stop().destroy();
        settle(() -> !scraper.scraperThread.isAlive());
        // Closing the screen is not a stop: no results screen is started.
        assertNull(shadowOf(scraper).getNextStartedActivity());
    }

    @Test
    public void numbersTakeTheStoredCodeAndTheTrialStopsAtTheFifthLead() throws Exception {
        String email = newAccount();
        // This second update_user changes the account's country code to +44 before sign-in, so the
        // session carries +44 instead of +91.
        post("users_data.php", "action", "update_user", "user_email", email, "user_name", "Ian",
                "user_business_name", "Ian Tyres", "user_business_category", "Retail",
                "user_country_code", "+44", "user_mobile", "7700900000", "user_location", "");
        MainScreen main = open(signIn(email), MainScreen.class);
        settle(() -> prefs().contains("PLAN_ID_1"));
        WebScraper scraper = search(main, "tyres", "Leeds");

        // "0113 496_0000" loses its space, underscore and leading 0 and gains +44, giving
        // +441134960000.
        receive(scraper, page("Tyre Stop", "0113 496_0000", "1 Kirkgate"));
        // A number without a leading 0 keeps all its digits and only gains '+': "33 1 23 45"
        // becomes +3312345.
        receive(scraper, page("Abroad Tyres", "33 1 23 45", "Paris"));
        // A two-digit phone is not taken as a number; the lead is skipped and the message says so.
        receive(scraper, page("Tiny Shop", "12", "3 Kirkgate"));
        assertEquals("Tiny Shop has no contact number", text(scraper.tv2));
        // A detail panel with a plain h2 and no address still yields a lead, named after that
        // heading.
        receive(scraper, page("<h2>Corner Tyres</h2><span class=\"lead-phone\">0113 496 0001</span>"));
        assertEquals("3 leads extracted", text(scraper.tv));
        assertEquals("+441134960000", WebScraper.contactsData.get(0).getContactNumber());
        assertEquals("+3312345", WebScraper.contactsData.get(1).getContactNumber());
        assertEquals("Corner Tyres", WebScraper.contactsData.get(2).getContactName());

        receive(scraper, page("Four Tyres", "0113 496 0004", "4 Kirkgate"));
        assertNull(dialog());
        // The fifth lead brings up the trial-limit dialog while the counter still shows 4. After
        // one more page the list holds exactly five, so the sixth lead is not kept.
        receive(scraper, page("Five Tyres", "0113 496 0005", "5 Kirkgate"));
        assertTrue(text(dialog().findViewById(android.R.id.message)).startsWith("You can extract only five leads in Trial Plan"));
        assertEquals("4 leads extracted", text(scraper.tv));
        receive(scraper, page("Six Tyres", "0113 496 0006", "6 Kirkgate"));
        assertEquals(5, WebScraper.contactsData.size());

        // Confirming the dialog ends the run and opens the results with all five leads ticked.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("5 Contacts Selected", text(results(scraper).selectedCountView));
    }
}
