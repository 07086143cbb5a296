/*
 * Follows app start-up from the launcher through QuitActivity and SplashActivity to HomeActivity.
 * afterSplash launches the splash and checks that nothing is started before 2.5 s. It then
 * advances the clock in half-second steps until the next screen is started, and returns that
 * intent. Other tests check side effects seen only in the log: the push alias and the apps post
 * when logged in, and their absence when logged out. The last test shows QuitActivity closing
 * itself on its quit extra and passing a notification's intent on to the splash.
 */
package com.solralix.lingzhuanbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.solralix.lingzhuanbao.entity.UMengPushMessage;
import com.umeng.message.UmengRegistrar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The launcher leads through the splash to HomeActivity showing its home tab. */
public class StartTest extends AppTestBase {

    static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the splash until it starts the next screen. */
    static Intent afterSplash(Intent splash) {
        launch(SplashActivity.class, splash);
        advance(2500);
        assertNull("the splash waits 3 s", nextStarted());
        final Intent[] home = new Intent[1];
        // Each poll moves the clock 500 ms, so the wait ends once the splash's delay has run out.
        assertTrue(waitFor(() -> {
            advance(500);
            return (home[0] = nextStarted()) != null;
        }, 10000));
        return home[0];
    }

    @Test
    public void launcherLeadsToHomeTab() throws Exception {
        launch(QuitActivity.class, new Intent(Intent.ACTION_MAIN));
        Intent splash = nextStarted();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // The push registration id is already set once QuitActivity has run.
        assertFalse(UmengRegistrar.getRegistrationId(RuntimeEnvironment.getApplication()).isEmpty());
        Intent home = afterSplash(splash);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Masking keeps only the CLEAR_TOP bit, so other flags on the intent don't matter.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        HomeActivity activity = launch(HomeActivity.class, home);
        View page = page(activity, HomeActivity.HOME_FRAGMENT).getView();
        assertTrue(page.isShown());
        assertFalse("logged out: no apps posted", logged("MoneyTreeApplication", "postApps"));
    }

    @Test
    public void loggedInStartAddsAliasAndPostsApps() {
        login("13901000001");
        String uid = MoneyTreeApplication.user.getUid();
        launch(QuitActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(waitFor(() -> logged("PushAgent", "addAlias " + uid + " uid"), 5000));
        afterSplash(nextStarted());
        assertTrue(waitFor(() -> logged("MoneyTreeApplication", "posted https://api.app.example/v/user/postApps.json"), 5000));
    }

    @Test
    public void quitClosesAndNoticeOpensTheApp() {
        Intent quit = new Intent(RuntimeEnvironment.getApplication(), QuitActivity.class).putExtra("quit", true);
        assertTrue(launch(QuitActivity.class, quit).isFinishing());
        // Quitting starts nothing, unlike a launcher start.
        assertNull(nextStarted());

        UMengPushMessage notice = new UMengPushMessage();
        notice.title = "新任务上线";
        Intent notify = new Intent(RuntimeEnvironment.getApplication(), QuitActivity.class)
                .putExtra("fromnotify", true).putExtra("notice", notice);
        // Unlike the quit case, the activity stays open after launch and starts the splash.
        assertFalse(launch(QuitActivity.class, notify).isFinishing());
        assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
