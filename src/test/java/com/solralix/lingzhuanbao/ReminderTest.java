/*
 * Sends the CONTINUE_TASK broadcast to reach AlarmReceiver and reads the notification it posts
 * with id 0. The reminder text uses the progress kept in the config preferences under
 * CompleteProgress. alarm writes that value only when a test passes one; otherwise the receiver
 * uses whatever the app stored, or nothing.
 */
package com.solralix.lingzhuanbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The daily CONTINUE_TASK alarm reaches AlarmReceiver, which posts the progress reminder. */
public class ReminderTest extends AppTestBase {

    static Notification alarm(String progress) {
        Application app = RuntimeEnvironment.getApplication();
        if (progress != null) {
            app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("CompleteProgress", progress).commit();
        }
        app.sendBroadcast(new Intent("CONTINUE_TASK"));
        // Lets 10 ms of looper time pass, so the receiver runs before the notification is fetched.
        advance(10);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void alarmShowsProgressAndOpensHome() throws Exception {
        login("13908000001");
        call("/v/task/submit.json", "taskid=1");
        call("/v/task/submit.json", "taskid=2");
        final int[] done = new int[1];
        MoneyTreeApplication.initRequest(() -> done[0]++); // 2 of 13 tasks done: percentDouble 15.4
        assertTrue(waitFor(() -> done[0] == 1, 10000));
        Notification n = alarm(null);
        assertEquals("零赚宝", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("你已完成15.4%，请继续努力，零赚宝梦想就在前方。", text(n));
        assertEquals(HomeActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void nothingKeptOrAllDoneShowsZero() {
        assertEquals("你已完成0.0，请继续努力，零赚宝梦想就在前方。", text(alarm(null)));
        // A stored 100.0% gives 0.0%, while no stored value at all gives 0.0 with no percent sign.
        assertEquals("你已完成0.0%，请继续努力，零赚宝梦想就在前方。", text(alarm("100.0%")));
    }
}
