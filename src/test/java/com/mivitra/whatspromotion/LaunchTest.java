/*
 * Checks the launcher's routing: with no stored session it leads to the welcome slider, whose Get
 * Started opens sign-in, and with account_session true it goes straight to the main screen.
 */
package com.mivitra.whatspromotion;

import android.content.Intent;

import com.mivitra.AppTestBase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTestBase {

    @Test
    public void withoutSessionTheWelcomeLeadsToSignIn() {
        WelcomeSliderActivity welcome = open(launch(), WelcomeSliderActivity.class);
        welcome.GetStarted(null);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withSessionTheMainScreenOpens() {
        // commit() writes the flag synchronously, so it is stored before launch() runs.
        prefs().edit().putBoolean("account_session", true).commit();
        assertEquals(MainScreen.class.getName(), launch().getComponent().getClassName());
    }
}
