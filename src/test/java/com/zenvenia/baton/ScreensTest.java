package com.zenvenia.baton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * Checks the info and donate screens: both offer Up to MainActivity, and the donate links open
 * their target and record their clicks. answers reads those records back from the log under the
 * tag "Answers", where each click's event message is expected.
 */
public class ScreensTest extends AppTest {

    /**
     * Collects every message logged under that tag so far, in order, so earlier messages from the
     * same test stay in the list.
     */
    private static List<String> answers() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Answers")) {
            events.add(item.msg);
        }
        return events;
    }

    @Test
    public void infoAndDonateScreensShowAnUpArrowToTheMainScreen() {
        for (AppCompatActivity screen : new AppCompatActivity[]{
                Robolectric.setupActivity(InfoActivity.class), Robolectric.setupActivity(DonateActivity.class)}) {
            assertEquals(ActionBar.DISPLAY_HOME_AS_UP,
                    screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
            assertEquals(MainActivity.class.getName(),
                    screen.getSupportParentActivityIntent().getComponent().getClassName());
        }
    }

    @Test
    public void donateLinksLogTheirClicksAndThePaypalLinkOpens() {
        DonateActivity donate = Robolectric.setupActivity(DonateActivity.class);
        TextView paypal = donate.findViewById(R.id.textPaypalLink);
        // The payment text must carry exactly one URLSpan; clicking it both logs its event and
        // starts an ACTION_VIEW activity for its URL.
        URLSpan[] links = ((Spanned) paypal.getText()).getSpans(0, paypal.getText().length(), URLSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(paypal);
        assertTrue(answers().contains("Donate paypal click {}"));
        Intent opened = shadowOf(donate).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.paypal.com", opened.getDataString());

        TextView bitcoin = donate.findViewById(R.id.textBitcoinWallet);
        // The wallet text handles both a click and a long click, each logging its own event.
        bitcoin.performClick();
        bitcoin.performLongClick();
        assertTrue(answers().contains("Donate bitcoin click {}"));
        assertTrue(answers().contains("Donate bitcoin long {}"));
    }
}
