/*
 * Shows the donate screen with a toolbar and up navigation, and reports what the user does there
 * to Answers. Creating the screen logs a "donate" content view. A tap and a long press on the
 * wallet text each log their own custom event. wrapLinkSpans swaps each URLSpan in the link text
 * for a PaypalLinkSpan, which logs a click event and then lets URLSpan open the URL.
 */
package com.zenvenia.baton;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;

public class DonateActivity extends AppCompatActivity {
    /**
     * The link TextView's text must already be a SpannableString, or the cast throws; each URLSpan
     * is replaced in place on that same object.
     */
    private void wrapLinkSpans(TextView textView) {
        SpannableString possiblyBadSpan = (SpannableString) textView.getText();
        URLSpan[] spans = possiblyBadSpan.getSpans(0, possiblyBadSpan.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = possiblyBadSpan.getSpanStart(span);
            int end = possiblyBadSpan.getSpanEnd(span);
            // The old span is removed first so it is not left on the same range next to the new
            // one; the new span covers the same start and end with no flags.
            possiblyBadSpan.removeSpan(span);
            PaypalLinkSpan newSpan = new PaypalLinkSpan(span.getURL());
            possiblyBadSpan.setSpan(newSpan, start, end, 0);
        }
    }

    /**
     * Logging happens before super.onClick, so the event is recorded even if opening the URL then
     * leaves the app.
     */
    private class PaypalLinkSpan extends URLSpan {
        private String url;
        public PaypalLinkSpan(String url) {
            super(url);
            this.url = url;
        }

        @Override
        public void onClick(View view) {
            logEvent("Donate paypal click");
            super.onClick(view);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView bitcoinWallet = (TextView) findViewById(R.id.textBitcoinWallet);
        bitcoinWallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logEvent("Donate bitcoin click");
            }
        });
        bitcoinWallet.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                logEvent("Donate bitcoin long");
                // Returning false leaves the long press unconsumed, so the view's own long-click
                // handling still runs after the event is logged.
                return false;
            }
        });
        TextView paypalLink = (TextView) findViewById(R.id.textPaypalLink);
        wrapLinkSpans(paypalLink);
        Answers.getInstance().logContentView(new ContentViewEvent().putContentName("donate").putContentType("donate"));
    }

    private void logEvent(String event) {
        CustomEvent analyticsEvent = new CustomEvent(event);
        Answers.getInstance().logCustom(analyticsEvent);
    }

}
