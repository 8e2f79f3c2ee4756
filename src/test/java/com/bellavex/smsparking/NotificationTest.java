/*
 * Checks the countdown notification that SMSNotificationService posts after the main screen sends
 * the parking SMS. Most tests send from a main screen ready with a car number and build the
 * service from the intent that the send started. Others build the service bare, set the static
 * remainingSeconds and call updateNotification. Text and channel are read back from the
 * NotificationManager under id 1. Actions are pressed by handing the broadcast saved in the
 * action's PendingIntent straight to a new SMSNotificationReceiver.
 */
package com.bellavex.smsparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/** The countdown notification, its text, its warnings and its two actions. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * The application that the screens and the service run in; its shadow records the services and
     * activities they start.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Sends the parking SMS from the main screen and starts the service it asks for. */
    private SMSNotificationService sendAndStartCountdown(SMSActivity screen) {
        screen.sendSms();
        Intent started = shadowOf(app).getNextStartedService();
        // Only create() runs here, not startCommand, so the foreground notification read right
        // after comes from onCreate.
        return Robolectric.buildService(SMSNotificationService.class, started).create().get();
    }

    private static String text(Notification notification) {
        // A notification with no body text fails here with a NullPointerException rather than an
        // assertion message.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private void press(SMSNotificationService service, int actionIndex) {
        // Index 0 is resend and 1 is dismiss, as the tests use them. The receiver runs
        // synchronously with the application as its context, so whatever it starts shows up in the
        // application's shadow.
        Notification.Action action = shadowOf(service).getLastForegroundNotification().actions[actionIndex];
        Intent broadcast = shadowOf(action.actionIntent).getSavedIntent();
        new SMSNotificationReceiver().onReceive(app, broadcast);
    }

    @Test
    public void countdownShowsTheHourLeftAndCountsDown() throws Exception {
        SMSNotificationService service = sendAndStartCountdown(AppHost.startReadyToSend("CA1234AB").get());

        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("You have 1h 0min of paid parking left", text(shadowOf(service).getLastForegroundNotification()));

        // Moving the main looper's clock on by 30 minutes runs the countdown ticks due in that
        // time. Later text is read from the NotificationManager under the same id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The minutes left round up.
        assertEquals("You have 31 minutes of paid parking left", text(shadowOf(manager).getNotification(1)));
    }

    @Test
    public void textForHoursMinutesAndTheLastMinute() throws Exception {
        SMSNotificationService service = Robolectric.buildService(SMSNotificationService.class).create().get();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 3725 s is 1 h 2 min 5 s and shows 1h 2min with the spare seconds dropped. 3599 s rounds
        // up to 60 minutes rather than the hours form, and 45 s gives the singular 1 minute.
        int[] seconds = { 3725, 3599, 45 };
        String[] texts = { "You have 1h 2min of paid parking left", "You have 60 minutes of paid parking left",
                "You have 1 minute of paid parking left" };
        for (int i = 0; i < seconds.length; i++) {
            // updateNotification renders whatever the static holds at the call, so no timer has to
            // run.
            SMSNotificationService.remainingSeconds = seconds[i];
            service.updateNotification();
            assertEquals(texts[i], text(shadowOf(manager).getNotification(1)));
        }
    }

    @Test
    public void warningMomentsUseTheHighPriorityChannel() throws Exception {
        SMSNotificationService service = Robolectric.buildService(SMSNotificationService.class).create().get();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int seconds : new int[] { 3598, 3590, 58, 50 }) {
            SMSNotificationService.remainingSeconds = seconds;
            service.updateNotification();
            // Of the four values only 3590 is expected on the default channel; 3598, 58 and 50
            // must use the high-priority one.
            boolean warning = seconds == 3598 || seconds == 58 || seconds == 50;
            assertEquals(warning ? service.highPriorityChannelId : service.defaultChannelId,
                    shadowOf(manager).getNotification(1).getChannelId());
        }
    }

    @Test
    public void resendThroughLiveMainScreenAddsAnHour() throws Exception {
        SMSActivity screen = AppHost.startReadyToSend("CA1234AB").get();
        SMSNotificationService service = sendAndStartCountdown(screen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        // Clearing these leaves only what the press itself causes for the checks below.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        shadowOf(app).clearStartedServices();

        press(service, 0);

        assertEquals("CA1234AB", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        Intent restarted = shadowOf(app).getNextStartedService();
        Robolectric.buildService(SMSNotificationService.class, restarted).create();
        // 20 of the first 60 minutes have passed, so 40 remain, and adding an hour gives 100
        // minutes; 2 seconds of slack are allowed below 6000.
        assertTrue(SMSNotificationService.remainingSeconds > 100 * 60 - 2);
    }

    @Test
    public void resendWithoutMainScreenStartsItToSend() throws Exception {
        ActivityController<SMSActivity> controller = AppHost.startReadyToSend("CA1234AB");
        SMSNotificationService service = sendAndStartCountdown(controller.get());
        controller.pause().stop().destroy();
        assertNull(SMSActivity.instance);

        // With the static instance gone there is no live screen to send through, so the press must
        // start SMSActivity with the shortcut action instead.
        press(service, 0);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SMSActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("SEND_SMS_SHORTCUT", started.getAction());
    }

    @Test
    public void dismissEndsTheCountdown() throws Exception {
        SMSNotificationService service = sendAndStartCountdown(AppHost.startReadyToSend("CA1234AB").get());

        press(service, 1);

        assertNull(SMSNotificationService.countDownTimer);
        assertEquals(0, SMSNotificationService.remainingSeconds);
        assertTrue(shadowOf(service).isStoppedBySelf());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void stopRequestEndsTheCountdownWithTheService() throws Exception {
        ServiceController<SMSNotificationService> controller = Robolectric.buildService(SMSNotificationService.class,
                new Intent(app, SMSNotificationService.class).putExtra("request_stop", true)).create().startCommand(0, 1);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        // Twenty seconds of looper time would run any queued tick, so the checks show that nothing
        // is re-posted after onDestroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));

        assertNull(SMSNotificationService.countDownTimer);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
    }
}
