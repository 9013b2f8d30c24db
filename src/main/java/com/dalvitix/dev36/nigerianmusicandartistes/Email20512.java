/*
 * Reads an email address, subject and body from string resources, passes them to
 * IntentUtils.sendEmail, then records an "Email" analytics event and view.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.content.Context;
import android.content.res.Resources;

public class Email20512 {
    public void runIntent(Context context) {
        final Resources res = context.getApplicationContext().getResources();
        String address = res.getString(R.string.Email20512_address);
        String subject = res.getString(R.string.Email20512_subject);
        String text = res.getString(R.string.Email20512_text);

        IntentUtils.sendEmail(context, address, subject, text);

        // The event records the address and subject after the send request has been made.
        Analytics.trackEvent("Email", address, subject);
        Analytics.logView("Email");
    }
}
