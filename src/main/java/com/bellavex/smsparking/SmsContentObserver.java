/*
 * Marks the parking SMS as sent on every change it observes and, while a main screen is alive,
 * restarts the countdown through that screen.
 */
package com.bellavex.smsparking;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Watches content://sms below API 24, where SMSSentJobService can't: a change there means the
 * phone's SMS app has sent the parking SMS.
 */
public class SmsContentObserver extends ContentObserver {

    public SmsContentObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
        SMSActivity.smsSentFromDefaultApp = true;
        if (SMSActivity.instance != null) {
            SMSActivity.instance.onSmsSent();
        }
    }
}
