/*
 * Runs an hour-long countdown in a foreground service and shows the remaining time in one
 * notification with send and dismiss buttons. onCreate creates two notification channels on
 * Android O and later, adds 3600 to the shared remainingSeconds and starts a CountDownTimer whose
 * ticks store the time left and call updateNotification. updateNotification rebuilds and posts the
 * notification, switching to the high priority channel at the warning seconds.
 * SMSNotificationReceiver also uses the static timer and remainingSeconds. The timer's onFinish
 * clears the notifications, deletes the channels and stops the service, whether the time runs out
 * or the Dismiss button calls it.
 */
package com.bellavex.smsparking;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;

public class SMSNotificationService extends Service {

    NotificationManager notificationManager;
    @SuppressLint("StaticFieldLeak")
    public static Notification notification;

    AnalyticsLogger eventLogger;
    @SuppressLint("StaticFieldLeak")
    public static CountDownTimer countDownTimer;
    /**
     * Seconds left in the countdown, kept across service instances because the field is static;
     * onTick rewrites it every second and the Dismiss action resets it to 0.
     */
    public static int remainingSeconds;
    public static NotificationChannel defaultChannel;
    public static NotificationChannel highPriorityChannel;
    public final String defaultChannelId = "default_priority_sms_notification";
    public final String highPriorityChannelId = "high_priority_sms_notification";
    public final String channelName = "SMS Notification";

    /**
     * The single id under which the countdown notification is posted, replaced, cancelled and
     * shown for the foreground service.
     */
    private final int notificationId = 1;

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        eventLogger = new AnalyticsLogger();

        try {
            // Channels exist only from Android O; below that, updateNotification sets sound,
            // priority, vibration and lights on each notification instead. Creating a channel
            // whose id already exists updates it rather than adding a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            /* Create or update. */
                defaultChannel = new NotificationChannel(defaultChannelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                defaultChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
                defaultChannel.setDescription(channelName);
                // The default channel has no sound, so the updates every ten seconds are silent.
                defaultChannel.setSound(null, null);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(defaultChannel);
                }

                highPriorityChannel = new NotificationChannel(highPriorityChannelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                highPriorityChannel.setDescription(channelName);
                highPriorityChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
                // Warning updates posted on this channel alert with light, vibration and the
                // default notification sound.
                highPriorityChannel.enableLights(true);
                highPriorityChannel.setLightColor(Color.RED);
                highPriorityChannel.enableVibration(true);

                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();

                Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                highPriorityChannel.setSound(ringtoneUri, audioAttributes);

                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(highPriorityChannel);
                }

            }

            // add one hour (in seconds) to the remaining time
            remainingSeconds += 3600;

            // remainingSeconds was just increased by 3600, so when it started at 0 the timer runs
            // 3,600,000 ms. Time left from an earlier countdown in the same process is added on:
            // 1200 seconds left gives a countdown of 4800 seconds.
            countDownTimer = new CountDownTimer(remainingSeconds * 1000, 1000) {
                /***
                 * Store the remaining seconds on every tick and refresh the notification
                 * every ten seconds and at the warning moments.
                 */
                @Override
                public void onTick(long millisUntilFinished) {
                    try {
                        // Integer division drops the partial second, so 3,598,700 ms left gives
                        // 3598. At 3598 and 58 the notification is refreshed with an alert. Every
                        // multiple of ten also refreshes it, quietly except at 50, which
                        // updateNotification also treats as a warning.
                        remainingSeconds = (int) (millisUntilFinished / 1000);
                        if (remainingSeconds % 10 == 0 || remainingSeconds == 3598 || remainingSeconds == 58) {
                            updateNotification();
                        }
                    } catch (Exception e) {
                        if (eventLogger != null) {
                            AnalyticsLogger.logException(e);
                        }
                    }
                }

                @Override
                public void onFinish() {
                    try {
                        // Cancelling matters when Dismiss calls onFinish directly while the timer
                        // is still running; clearing the static field shows other code that no
                        // countdown is active.
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                            countDownTimer = null;
                        }
                        // cancelAll removes every notification this app has posted, not only the
                        // countdown one.
                        notificationManager.cancelAll();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Deleting both channels removes them from the system settings; the
                            // next onCreate creates them again with the settings above.
                            notificationManager.deleteNotificationChannel(defaultChannelId);
                            notificationManager.deleteNotificationChannel(highPriorityChannelId);
                        }

                        stopSelf();
                    } catch (Exception e) {
                        if (eventLogger != null) {
                            AnalyticsLogger.logException(e);
                        }
                    }
                }
            };

            // Posting once before the timer starts shows the full time at once and assigns
            // notification, which startForeground below needs.
            updateNotification();
            countDownTimer.start();
        } catch (Exception e) {
            if (eventLogger != null) {
                AnalyticsLogger.logException(e);
                Toast.makeText(this, getResources().getString(R.string.notification_failure), Toast.LENGTH_LONG).show();
                if (countDownTimer != null) {
                    countDownTimer.onFinish();
                }
                onDestroy();
            }
        }
        // Makes the service foreground with the countdown notification; the id matches the one
        // updateNotification posts under, so both refer to one notification.
        startForeground(notificationId, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, counts as no stop request; START_STICKY is
        // returned in both cases.
        boolean stopService = intent != null && intent.getBooleanExtra("request_stop", false);
        if (stopService) {
            stopSelf();
            return Service.START_STICKY;
        }

        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The timer is static, so it would go on posting the notification after the service ends.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        if (notificationManager != null) {
            // Only the countdown notification is cancelled here, whereas onFinish clears all of
            // them.
            notificationManager.cancel(notificationId);
        }

        // stop foreground to allow the service to exit cleanly
        stopForeground(true);
        super.onDestroy();
    }

    final void updateNotification() {
        // Reads the shared remainingSeconds once, so every branch below works from the same value.
        long seconds = remainingSeconds;

        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Both values are totals of the whole time, not parts of it: 3725 seconds give 62 minutes
        // and 1 hour, which is why the text uses minutes % 60.
        long minutes = TimeUnit.SECONDS.toMinutes(seconds);
        long hours = TimeUnit.SECONDS.toHours(seconds);

        Notification.Builder notificationBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new Notification.Builder(this, defaultChannelId);
            notificationBuilder.setBadgeIconType(Notification.BADGE_ICON_LARGE);
            notificationBuilder.setColorized(true);
            notificationBuilder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        } else {
            notificationBuilder = new Notification.Builder(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setCategory(Notification.CATEGORY_ALARM);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        notificationBuilder.setSmallIcon(android.R.drawable.ic_menu_send)
                .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher_new))
                .setContentTitle(getBaseContext().getResources().getString(R.string.sms_notification_title));

        // Formatting the notification depending on the number of hours, minutes, seconds the user has left.
        if (hours >= 1) {
            // For one hour or more the text shows whole hours and leftover minutes: 3600 seconds
            // read as 1 hour 0 minutes, and 3725 read as 1 hour 2 minutes.
            notificationBuilder.setContentText(getBaseContext().getResources().getString(R.string.sms_notification_message_1) + " " + Long.toString(hours) + getBaseContext().getResources().getString(R.string.hours) + " " +
                    Long.toString((minutes % 60)) + getBaseContext().getString(R.string.minutes) + " " + getBaseContext().getResources().getString(R.string.sms_notification_message_2_2));

        } else if (seconds == 3600) {
            notificationBuilder.setContentText(getBaseContext().getResources().getString(R.string.sms_notification_message_1) + " " + Long.toString(minutes) + " " + getBaseContext().getResources().getString(R.string.sms_notification_message_2_1));

        } else if (seconds >= 60) {
            // Below an hour the minute count is rounded up, so the text never shows fewer minutes
            // than remain: 3598 seconds show 60, and 61 seconds show 2.
            notificationBuilder.setContentText(getBaseContext().getResources().getString(R.string.sms_notification_message_1) + " " + Long.toString(minutes + 1) + " " + getBaseContext().getResources().getString(R.string.sms_notification_message_2_1));
        } else if (seconds < 60 && seconds > 0) {
            // In the last minute the count reads 1, with a different closing message; at 0 seconds
            // no branch matches and no content text is set.
            notificationBuilder.setContentText(getBaseContext().getResources().getString(R.string.sms_notification_message_1) + " " + Long.toString(minutes + 1) + " " + getBaseContext().getResources().getString(R.string.sms_notification_message_3));
        }

        /***
         * At the warning moments the high priority channel is used (or, before Android O,
         * sound, high priority, vibration and lights); otherwise the default channel.
         */
        if (seconds == 3598 || seconds == 58 || seconds == 50) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android O and later the channel decides sound and importance, so switching
                // the channel id is enough to make this update alert.
                notificationBuilder.setChannelId(highPriorityChannelId);
            } else {
                // Before Android O the alert is set on the notification itself; setting the
                // priority needs Jelly Bean.
                notificationBuilder.setSound(uri);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
                }
                notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder.setChannelId(defaultChannelId);
            }
        }

        /***
         * Tapping the notification opens SMSActivity with
         * its parent stack behind it.
         */

        Intent contentIntent = new Intent(this, SMSActivity.class);

        // This is for the back stack so the activity can be parented correctly.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Parents declared for SMSActivity go under it on the back stack.
        stackBuilder.addParentStack(SMSActivity.class);
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for request code 0 across the repeated
        // updates and replaces its extras instead of making a new one.
        stackBuilder.addNextIntent(contentIntent);
        notificationBuilder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

        // Notification action buttons need Jelly Bean, so older versions get no send or dismiss
        // button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Intent intent = new Intent(getApplicationContext(), SMSNotificationReceiver.class);
            intent.setAction("Resend SMS");
            Bundle bundle = new Bundle();
            bundle.putInt("userAnswer", 1);
            intent.putExtras(bundle);
            // SMSNotificationReceiver switches on the action string and does not read the
            // userAnswer extra. FLAG_CANCEL_CURRENT replaces the previous PendingIntent on every
            // update.
            PendingIntent resendAcceptIntent = PendingIntent.getBroadcast(getApplicationContext(),
                    0,
                    intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            notificationBuilder.addAction(android.R.drawable.ic_menu_send, getApplicationContext().getResources().getString(R.string.send_sms), resendAcceptIntent);

            Intent intent2 = new Intent(getApplicationContext(), SMSNotificationReceiver.class);
            intent2.setAction("Dismiss");
            Bundle bundle2 = new Bundle();
            bundle2.putInt("userAnswer", 2);
            intent2.putExtras(bundle2);
            // Request code 1 and a different action keep this PendingIntent separate from the send
            // one.
            PendingIntent resendDeclineIntent = PendingIntent.getBroadcast(getApplicationContext(),
                    1,
                    intent2,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            notificationBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getApplicationContext().getResources().getString(R.string.dismiss), resendDeclineIntent);
        }

        notification = notificationBuilder.build();

        // Posting under the same id replaces the notification already shown, so each update
        // changes it in place.
        notificationManager.notify(notificationId, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service runs only while it is started.
        return null;
    }
}
