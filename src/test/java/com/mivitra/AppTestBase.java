package com.mivitra;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import org.robolectric.RuntimeEnvironment;

import com.mivitra.whatspromotion.LoginActivity;
import com.mivitra.whatspromotion.MainActivity;
import com.mivitra.whatspromotion.MainScreen;
import com.mivitra.whatspromotion.R;
import com.mivitra.whatspromotion.WelcomeSliderActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the backend stand-in on 127.0.0.1: the server starts
 * once for the run and the setting promo.server.address points ServerConstants at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final BackendServer backend = startBackend();
    private static int accounts;

    private static BackendServer startBackend() {
        try {
            BackendServer server = new BackendServer(0);
            server.start();
            System.setProperty("promo.server.address", server.baseUrl());
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * FileProvider keeps each authority's roots in a static cache, while every test gets a new
     * data folder in the one sandbox: forget the roots of the test before.
     */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Runs the main looper until the condition holds, as replies arrive from other threads. */
    public static void settle(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("TuitionClassManagementSystem", Context.MODE_PRIVATE);
    }

    /** The launcher as the user starts it; returns the screen it hands over to. */
    public static Intent launch() {
        Activity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    /** Starts the activity the intent names and brings it to the resumed state. */
    public static <T extends Activity> T open(Intent intent, Class<T> type) {
        assertTrue(intent + " is not " + type, intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Answers the Google account chooser that the sign-in button opened with the email. */
    public static void chooseAccount(LoginActivity login, String email) {
        login.sendOTPButton(null);
        Intent chooser = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
        // the chooser and the permission request leave the started list: next is what the reply opens
        shadowOf(login).clearNextStartedActivities();
    }

    /** A new account on the stand-in, made through the sign-up form's update_user. */
    public static String newAccount() throws Exception {
        String email = "user" + (++accounts) + "@example.com";
        post("users_data.php", "action", "update_user", "user_email", email, "user_name", "Asha",
                "user_business_name", "Asha Sarees", "user_business_category", "Retail",
                "user_country_code", "+91", "user_mobile", "9876543210", "user_location", "");
        return email;
    }

    /** Launch with no session, sign in with an existing account: the main screen's intent. */
    public static Intent signIn(String email) {
        Intent welcome = launch();
        // the welcome page leads to the sign-in screen
        WelcomeSliderActivity slider = open(welcome, WelcomeSliderActivity.class);
        slider.GetStarted(null);
        LoginActivity login = open(shadowOf(slider).getNextStartedActivity(), LoginActivity.class);
        chooseAccount(login, email);
        settle(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    /** Posts a form to a stand-in script as the app would, api_key included; returns the reply. */
    public static String post(String script, String... fields) throws Exception {
        StringBuilder form = new StringBuilder("api_key=" + enc(System.getenv().getOrDefault("PROMO_API_KEY", "")));
        for (int i = 0; i < fields.length; i += 2) {
            form.append('&').append(fields[i]).append('=').append(enc(fields[i + 1]));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + script).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** A new account signed in from the app's start: the main screen once get_session is in. */
    public static MainScreen mainScreen() throws Exception {
        MainScreen main = open(signIn(newAccount()), MainScreen.class);
        settle(() -> prefs().contains("PLAN_ID_1"));
        return main;
    }

    /** The screen the activity started last, resumed. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        return open(shadowOf(from).getNextStartedActivity(), type);
    }

    public static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
