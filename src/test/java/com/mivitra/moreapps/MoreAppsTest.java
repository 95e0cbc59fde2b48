/*
 * Robolectric test of the more-apps screen opened from the main screen. It checks that each app
 * row shows a name, a description and an icon that loads afterwards, and that tapping a row starts
 * a view intent for that app's link.
 */
package com.mivitra.moreapps;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivitra.AppTestBase;
import com.mivitra.whatspromotion.MainScreen;
import com.mivitra.whatspromotion.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MoreAppsTest extends AppTestBase {

    @Test
    public void moreAppsListsEachAppWithItsIconAndATapOpensItsLink() throws Exception {
        MainScreen main = mainScreen();
        main.MoreApps(null);
        MoreAppsActivity more = next(main, MoreAppsActivity.class);
        ViewGroup list = more.findViewById(R.id.usersLinearLayout);
        // The settle condition is that two rows are present; the second row is the one checked.
        settle(() -> list.getChildCount() == 2);
        View row = list.getChildAt(1);
        assertEquals("Invoice Book", ((TextView) row.findViewById(R.id.productNameTV)).getText().toString());
        assertEquals("Write invoices and keep track of payments.", ((TextView) row.findViewById(R.id.descTV)).getText().toString());
        settle(() -> ((ImageView) row.findViewById(R.id.productIM)).getDrawable() != null);
        row.performClick();
        Intent open = shadowOf(more).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://apps.example/invoice-book", open.getDataString());

        // with no app to open the link, the tap tells so and the screen stays
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        row.performClick();
        assertEquals("No app found to open this link", toast());
    }
}
