package com.dt.ejobman.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registered in the manifest for incoming SMS. Takes the verification code (the longest run of
 * digits) out of the message and broadcasts it as FILTER_SMS with extra SMS_CODE_KEY, which
 * UserVerificationFragment listens for while it is shown. Messages without digits are ignored.
 */
public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !"android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction()))
            return;
        String body = readBody(intent);
        String code = extractCode(body);
        if (code == null)
            return;
        Intent codeIntent = new Intent(Constants.FILTER_SMS);
        codeIntent.setPackage(context.getPackageName());
        codeIntent.putExtra(Constants.SMS_CODE_KEY, code);
        context.sendBroadcast(codeIntent);
    }

    /**
     * Joins the parts of a (possibly multi-part) message; "" when there is none.
     */
    private static String readBody(Intent intent) {
        SmsMessage[] messages = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            } else {
                Bundle extras = intent.getExtras();
                Object[] pdus = extras == null ? null : (Object[]) extras.get("pdus");
                if (pdus != null) {
                    messages = new SmsMessage[pdus.length];
                    for (int i = 0; i < pdus.length; i++)
                        messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                }
            }
        } catch (Exception e) {
            GenUtils.Log("SmsReceiver", "Unreadable SMS: " + e.getMessage());
        }
        StringBuilder body = new StringBuilder();
        if (messages != null) {
            for (SmsMessage message : messages) {
                if (message != null && message.getMessageBody() != null)
                    body.append(message.getMessageBody());
            }
        }
        return body.toString();
    }

    /**
     * The longest run of digits in body (the first one on a tie), or null when it has none.
     * "Your verification code is 4821" gives "4821".
     */
    static String extractCode(String body) {
        if (body == null)
            return null;
        String best = null;
        // Only 0-9: the code is compared with the one the service returned, which uses ASCII digits.
        Matcher digits = Pattern.compile("[0-9]+").matcher(body);
        while (digits.find()) {
            if (best == null || digits.group().length() > best.length())
                best = digits.group();
        }
        return best;
    }
}
