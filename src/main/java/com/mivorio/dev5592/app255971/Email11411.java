/*
 * Reads an email address, subject and body from string resources, hands them to
 * BrowserLauncher.sendEmail, then records the send through Analytics.
 */
package com.mivorio.dev5592.app255971;

import android.content.Context;
import android.content.res.Resources;

public class Email11411 {
    public void runIntent(Context context) {
        Resources res = context.getApplicationContext().getResources();

        String emailAddress = res.getString(R.string.Email11411_address);
        String emailSubject = res.getString(R.string.Email11411_subject);
        String emailText = res.getString(R.string.Email11411_text);

        BrowserLauncher.sendEmail(context, emailAddress, emailSubject, emailText);

        // Logging runs after the send call, with the address and subject as the event details.
        Analytics.logEvent("Email", emailAddress, emailSubject);
        Analytics.logUsage("Email");
    }
}
