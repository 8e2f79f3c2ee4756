/*
 * Handles the two action buttons on the countdown notification built by SMSNotificationService,
 * telling them apart only by the intent action.
 */
package com.bellavex.smsparking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class SMSNotificationReceiver extends BroadcastReceiver {
    private AnalyticsLogger eventLogger = new AnalyticsLogger();
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if (action != null && action.equals("Resend SMS")) {
            // Stopping and clearing the shared timer ends further ticks and notification updates
            // before the message is sent again.
            if (SMSNotificationService.countDownTimer != null) {
                SMSNotificationService.countDownTimer.cancel();
                SMSNotificationService.countDownTimer = null;
            }

            if (eventLogger != null) {
                AnalyticsLogger.logContentViewEvent(SMSActivity.tracker, SMSActivity.firebaseAnalytics, "Button pressed", "Send SMS from Resend SMS from notification", "send_sms_from_notification");
            }
            // With the main screen open, its sendSms runs directly; otherwise that screen is
            // started with the shortcut action and extra, and FLAG_ACTIVITY_NEW_TASK is required
            // because a receiver context is not an activity.
            if (SMSActivity.instance != null) {
                SMSActivity.instance.sendSms();
            } else {
                Intent sendSmsShortcutIntent = new Intent(context, SMSActivity.class);
                sendSmsShortcutIntent.putExtra("SendSms", "SendSms").setAction("SEND_SMS_SHORTCUT").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    context.startActivity(sendSmsShortcutIntent);
                }
            }

        } else {
            if (action != null && action.equals("Dismiss")) {
                if (SMSNotificationService.countDownTimer != null) {
                    // Calling onFinish runs the normal end of the countdown: it cancels the timer,
                    // clears the notifications, deletes the channels and stops the service.
                    SMSNotificationService.countDownTimer.onFinish();
                }
                // With 0 here, the next service start adds 3600 and counts down exactly one hour
                // instead of extending leftover time.
                SMSNotificationService.remainingSeconds = 0;
            }

        }
    }
}
