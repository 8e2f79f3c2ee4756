/*
 * Watches the SMS content provider through SmsContentObserver while the service runs, registering
 * the observer on creation and removing it on destruction; the service cannot be bound, so it is
 * only started.
 */
package com.bellavex.smsparking;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

public class SMSSentService extends Service {
    public SMSSentService() {

    }

    private SmsContentObserver smsObserver;

    @Override
    public void onCreate() {
        ContentResolver contentResolver = getContentResolver();
        smsObserver = new SmsContentObserver(new Handler());
        contentResolver.registerContentObserver(Uri.parse("content://sms/"), true, smsObserver);
    }

    @Override
    public void onDestroy() {
        // unregister the SmsContentObserver
        if (smsObserver != null) {
            getContentResolver().unregisterContentObserver(smsObserver);
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
