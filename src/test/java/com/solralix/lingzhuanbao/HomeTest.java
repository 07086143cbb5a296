/*
 * Robolectric tests of HomeActivity as a host of four tab fragments, each looked up with page(...)
 * by HomeActivity's tag constants. Without a login, both launching and tapping a tab start
 * LoginActivity and create no fragment. After login the requested tab opens, and from then on tabs
 * are shown and hidden rather than replaced, and they are kept across recreation. Further tests
 * cover init filling InitRequest's statics and posting an update notification, and the back key
 * leading through a dialog to QuitActivity.
 */
package com.solralix.lingzhuanbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.solralix.lingzhuanbao.fragment.HomeFragment;
import com.solralix.lingzhuanbao.fragment.TaskListFragment;
import com.solralix.lingzhuanbao.fragment.UserExtendsFragment;
import com.solralix.util.request.impl.InitRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** HomeActivity's tabs behind the login gate, init and update check, the quit dialog. */
public class HomeTest extends AppTestBase {

    /**
     * Launches without waiting for any load, unlike the home-tab helper of the same name.
     */
    static HomeActivity home() {
        return launch(HomeActivity.class, new Intent());
    }

    static void assertChosen(HomeActivity activity, int tab, int icon) {
        TextView tv = activity.findViewById(tab);
        assertEquals(activity.getResources().getColor(R.color.i_home_text_org), tv.getCurrentTextColor());
        // Compound drawables come as left, top, right, bottom, so index 1 is the top icon, which
        // must be the highlighted resource for the chosen tab.
        assertEquals(icon, shadowOf(tv.getCompoundDrawables()[1]).getCreatedFromResId());
    }

    @Test
    public void tabOpensAfterLogin() {
        HomeActivity activity = home();
        assertEquals("the home page asks for login", LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        activity.findViewById(R.id.tab2).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The gated tab creates no fragment before login.
        assertNull(page(activity, HomeActivity.EXCHANGE_FRAGMENT));
        // No second click follows the login, so the task tab is open only if the activity
        // remembered the tab tapped earlier.
        login("13901000101");
        Fragment tasks = page(activity, HomeActivity.EXCHANGE_FRAGMENT);
        assertTrue(tasks instanceof TaskListFragment && tasks.isVisible());
        assertTrue(page(activity, HomeActivity.HOME_FRAGMENT).isHidden());
        assertChosen(activity, R.id.tab2, R.drawable.tab_task_h);
    }

    @Test
    public void loggedInTabsSwitchByShowAndHide() {
        login("13901000102");
        HomeActivity activity = home();
        // Logged in, the tab opens in place and starts no LoginActivity; advance(100) lets the
        // fragment transaction commit.
        activity.findViewById(R.id.tab4).performClick();
        advance(100);
        assertNull("logged in: no login screen", nextStarted());
        Fragment disciples = page(activity, HomeActivity.GETDISICIPLE_FRAGMENT);
        assertTrue(disciples instanceof UserExtendsFragment && disciples.isVisible());
        assertChosen(activity, R.id.tab4, R.drawable.tab_group_h);
        activity.findViewById(R.id.tab3).performClick();
        advance(100);
        assertTrue(disciples.isHidden() && page(activity, HomeActivity.ARTICLE_FRAGMENT).isVisible());
        assertChosen(activity, R.id.tab3, R.drawable.tab_share_h);
        // The tab left behind returns to the gray text color.
        assertEquals(activity.getResources().getColor(R.color.tab_gray_color),
                ((TextView) activity.findViewById(R.id.tab4)).getCurrentTextColor());
        activity.findViewById(R.id.tab1).performClick();
        advance(100);
        assertTrue(page(activity, HomeActivity.HOME_FRAGMENT).isVisible() && page(activity, HomeActivity.ARTICLE_FRAGMENT).isHidden());
        activity.findViewById(R.id.tab4).performClick();
        advance(100);
        // Reference equality proves the disciples page was shown again rather than created anew.
        assertTrue("the page is kept", disciples == page(activity, HomeActivity.GETDISICIPLE_FRAGMENT) && disciples.isVisible());
    }

    /** The list of the first news page, under the articles tab's own fragment manager. */
    static ListView news(HomeActivity a) {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so
        // position 0 finds the first news page; this throws if the articles tab was never opened.
        return a.getSupportFragmentManager().findFragmentByTag(HomeActivity.ARTICLE_FRAGMENT).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.vp_news_list + ":0").getView().findViewById(R.id.common_list);
    }

    @Test
    public void recreatedHomeTakesBackItsPages() {
        login("13901000104");
        // Built through ActivityController so the same activity can be recreated later.
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
        c.get().findViewById(R.id.tab3).performClick();
        assertTrue(waitFor(() -> {
            // The clock is advanced inside each poll so that the news load, run on the main
            // looper, can make progress.
            advance(100);
            return news(c.get()).getCount() > 20;
        }, 15000));
        HomeActivity again = c.recreate().get();
        int homes = 0;
        for (Fragment f : again.getSupportFragmentManager().getFragments())
            homes += f instanceof HomeFragment ? 1 : 0;
        // Recreation must restore the existing HomeFragment and not add a second one.
        assertEquals(1, homes);
        Fragment articles = page(again, HomeActivity.ARTICLE_FRAGMENT);
        again.findViewById(R.id.tab3).performClick();
        advance(100);
        // The articles fragment found right after recreation must be the one the tab shows, so
        // restored pages are reused.
        assertTrue(articles == page(again, HomeActivity.ARTICLE_FRAGMENT) && articles.isVisible());
        // the news pages come back with their channels
        assertTrue(waitFor(() -> {
            advance(100);
            return news(again).getCount() > 20;
        }, 15000));
    }

    @Test
    public void initFillsStaticsAndUpdateNotifies() {
        login("13901000103");
        // Reset to values init will overwrite, so a previous test's state cannot make the checks
        // pass.
        InitRequest.serviceQQ = "";
        InitRequest.goodId = 0;
        home();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty() && InitRequest.goodId != 0, 10000));
        assertEquals("800012345", InitRequest.serviceQQ);
        assertEquals(1, InitRequest.goodId);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("发现新版本 1.0.2", shadowOf(n).getContentTitle().toString());
        // The notification's PendingIntent carries the download address as the data of its saved
        // intent.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("http://static.cdn.example/apk/com.solralix.lingzhuanbao-102.apk", open.getDataString());
    }

    @Test
    public void backShowsQuitDialogWhoseOkQuits() {
        HomeActivity activity = home();
        // The launch without login started LoginActivity; taking it here leaves the quit intent as
        // the next one.
        nextStarted();
        // True means the back key was consumed: it shows the dialog and does not finish the
        // activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        advance(10);
        Intent quit = nextStarted();
        assertEquals(QuitActivity.class.getName(), quit.getComponent().getClassName());
        assertTrue(quit.getBooleanExtra("quit", false));
        // CLEAR_TOP makes QuitActivity clear the activities above it, and with "quit" set, it
        // finishes as soon as it starts.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, quit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(launch(QuitActivity.class, quit).isFinishing());
    }
}
