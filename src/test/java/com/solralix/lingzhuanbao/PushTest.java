/*
 * Drives UMengPushIntentService directly with a push body and then inspects the notification
 * manager's shadow. The push helper starts the service as an IntentService and waits until it
 * stops itself. It then returns the shadow, so a test can count and read the posted notifications.
 * One test follows a posted notification's content view and click intent back into the app. The
 * other shows that nothing is posted for an unparsable body, or for a push that arrives while
 * HomeActivity is the top task.
 */
package com.solralix.lingzhuanbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.solralix.lingzhuanbao.entity.UMengPushMessage;
import com.solralix.lingzhuanbao.service.UMengPushIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;

/** A pushed message reaches UMengPushIntentService and becomes a notification that opens the app. */
public class PushTest extends AppTestBase {

    /**
     * Valid JSON with a title and content, which the notification's title and text views must
     * show.
     */
    static final String BODY = "{\"msg_id\":\"m1\",\"title\":\"新任务上线\",\"content\":\"试玩三分钟得1元\",\"type\":1}";

    /** Hands the body to the service as the push SDK does; returns once the service has handled it. */
    static ShadowNotificationManager push(String body) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, UMengPushIntentService.class).putExtra("body", body);
        UMengPushIntentService service = Robolectric.buildIntentService(UMengPushIntentService.class, intent).create().startCommand(0, 1).get();
        // The test polls until the service has stopped itself, so its handling has finished before
        // the notifications are read.
        assertTrue(waitFor(() -> shadowOf(service).isStoppedBySelf(), 10000));
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void pushPostsNotificationThatOpensTheApp() {
        ShadowNotificationManager nm = push(BODY);
        assertEquals(1, nm.size());
        Notification n = nm.getAllNotifications().get(0);
        Application app = RuntimeEnvironment.getApplication();
        // contentView is RemoteViews. Applying it inflates a real view tree, so the custom
        // layout's text can be read.
        View view = n.contentView.apply(app, new FrameLayout(app));
        assertEquals("新任务上线", text(view, R.id.title));
        assertEquals("试玩三分钟得1元", text(view, R.id.text));
        // The time is shown in yyyy-MM-dd HH:mm form.
        assertTrue(text(view, R.id.time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("新任务上线", ((UMengPushMessage) open.getSerializableExtra("notice")).title);
        // Launching QuitActivity with the saved intent shows that tapping the notification goes on
        // to the splash.
        launch(QuitActivity.class, open);
        assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void noNotificationWhileInFrontOrForABadBody() {
        ShadowNotificationManager nm = push("不是JSON");
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), HomeActivity.class);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        // With the app's own activity on top, this second push posts nothing even though its body
        // is valid. The count of 0 therefore covers both pushes.
        push(BODY);
        assertEquals(0, nm.size());
    }
}
