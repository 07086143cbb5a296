/*
 * Robolectric tests of the home tab in HomeActivity. Each test logs in a fresh mobile, sets
 * server-side state through call(...), then opens the activity with home(), which waits for the
 * notice carousel's adapter before checking. The checks cover the balance texts, the indicator
 * dots that follow the carousel, and the carousel's timed loop, which stops once the home fragment
 * is removed. They also cover the refresh header's drawn pixels, the intent and fragment that each
 * shortcut opens, and a drag gesture that reloads the balances.
 */
package com.solralix.lingzhuanbao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solralix.lingzhuanbao.fragment.AccountFragment;
import com.solralix.lingzhuanbao.fragment.IncomeListFragment;
import com.solralix.lingzhuanbao.fragment.WebFragment;
import com.solralix.lingzhuanbao.fragment.WithdrawFragment;
import com.solralix.lingzhuanbao.wxapi.NoParasStubActivity;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.RotateLoadingLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The home tab's balances, notice carousel, shortcuts and pull to refresh. */
public class HomeTabTest extends AppTestBase {

    /** HomeActivity once home.json has answered and the refresh has ended. */
    static HomeActivity home() {
        // The pager gets its adapter only once the notice data is in, so waiting on it (up to
        // 10000) marks the end of the first load; advance(1000) then lets the refresh that came
        // with that load finish.
        HomeActivity a = launch(HomeActivity.class, new Intent());
        ViewPager pager = a.findViewById(R.id.home_noticle_list);
        assertTrue(waitFor(() -> pager.getAdapter() != null, 10000));
        advance(1000);
        return a;
    }

    /**
     * Compares dots by the drawable resource Robolectric recorded for the child ImageView, not by
     * pixels; child i must be an ImageView or the cast fails.
     */
    static int dot(LinearLayout dots, int i) {
        return shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void homeShowsBalancesAndNotices() throws Exception {
        // The two submissions must come before the launch, because the balances are read only on
        // the first load.
        login("13902000001");
        call("/v/task/submit.json", "taskid=1");
        call("/v/task/submit.json", "taskid=2");
        HomeActivity a = home();
        // Task 1 pays 1.00 and task 2 pays 0.10, so total and today both read 1.10; no disciple
        // income exists, so the extend amount stays 0.00.
        assertEquals("1.10", text(a, R.id.home_totalAmount));
        assertEquals("1.10", text(a, R.id.home_todayAmount));
        assertEquals("0.00", text(a, R.id.home_extendAmount));
        ViewPager pager = a.findViewById(R.id.home_noticle_list);
        assertEquals(3, pager.getAdapter().getCount());
        LinearLayout dots = a.findViewById(R.id.home_noticle_select);
        assertEquals(3, dots.getChildCount());
        assertEquals(R.drawable.current_carouse, dot(dots, 0));
        // Jumping without animation must move the highlight at once: dot 0 goes back to the plain
        // drawable and dot 1 takes the current one.
        pager.setCurrentItem(1, false);
        assertEquals(R.drawable.uncurrent_carouse, dot(dots, 0));
        assertEquals(R.drawable.current_carouse, dot(dots, 1));
    }

    @Test
    public void carouselAdvancesByItselfLoopsAndStopsWithItsScreen() {
        login("13902000004");
        HomeActivity a = home();
        ViewPager pager = a.findViewById(R.id.home_noticle_list);
        // Each advance(4000) is one carousel step; with three notices the positions after four
        // steps are 1, 2, 0, 1, and the step from 2 to 0 proves it wraps.
        int[] shown = new int[4];
        for (int i = 0; i < 4; i++) {
            advance(4000);
            shown[i] = pager.getCurrentItem();
        }
        assertArrayEquals(new int[] {1, 2, 0, 1}, shown);
        // After the home fragment is removed, two more intervals (8000) must leave the pager where
        // it was, at 1, so the timer is tied to the fragment.
        a.getSupportFragmentManager().beginTransaction().remove(page(a, HomeActivity.HOME_FRAGMENT)).commitNow();
        advance(8000);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void refreshHeaderDrawsNoStrayLine() {
        // Built on its own, measured exactly at 100 by 600 and drawn with NATIVE graphics, so the
        // bitmap holds real rasterised pixels.
        RotateLoadingLayout header = new RotateLoadingLayout(RuntimeEnvironment.getApplication());
        header.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        header.layout(0, 0, 100, 600);
        Bitmap drawn = Bitmap.createBitmap(100, 600, Bitmap.Config.ARGB_8888);
        header.draw(new Canvas(drawn));
        int[] pixels = new int[100 * 600];
        drawn.getPixels(pixels, 0, 100, 0, 0, 100, 600);
        // ORing in 0xFF000000 forces full alpha, so a pure-red pixel fails the check whatever its
        // transparency.
        for (int p : pixels)
            assertNotEquals(Color.RED, p | 0xFF000000);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void shortcutsAndPanelsOpenTheirScreens() {
        login("13902000002");
        HomeActivity a = home();
        String www = "http://www.app.example", help = "http://www.helpsite.example";
        // Each row holds a button id and the activity it must start; fragment rows add the
        // fragment class and then either the starting tab index (income list) or the title and
        // address (web page); two-entry rows check the activity alone.
        Object[][] cases = {
                {R.id.home_day_income, StubActivity.class, IncomeListFragment.class, 0},
                {R.id.home_extend_income, StubActivity.class, IncomeListFragment.class, 2},
                {R.id.home_main_button1, StubActivity.class, WithdrawFragment.class},
                {R.id.home_main_button2, StubActivity.class, IncomeListFragment.class, 0},
                {R.id.home_main_button3, LuckMoneyActivity.class},
                {R.id.home_main_button4, StubActivity.class, WebFragment.class, "排行榜", www + "/page/top"},
                {R.id.home_main_button5, StubActivity.class, WebFragment.class, "新手学堂", help + "/page/guide"},
                {R.id.home_main_button7, StubActivity.class, WebFragment.class, "联系我们", help + "/page/contact"},
                {R.id.home_main_button8, StubActivity.class, WebFragment.class, "常见问题", help + "/page/question"},
                {R.id.home_main_button9, NoParasStubActivity.class, AccountFragment.class}};
        for (Object[] c : cases) {
            a.findViewById((Integer) c[0]).performClick();
            Intent intent = nextStarted();
            assertEquals(((Class<?>) c[1]).getName(), intent.getComponent().getClassName());
            if (c.length == 2)
                continue;
            // The started intent is replayed through launch; the unchecked cast is only erased
            // generics, so NoParasStubActivity's class reaches launch unchanged.
            Fragment f = launch((Class<StubActivity>) c[1], intent).getSupportFragmentManager().findFragmentById(android.R.id.content);
            assertEquals(c[2], f.getClass());
            if (c[2] == IncomeListFragment.class)
                assertEquals(c[3], ((ViewPager) f.getView().findViewById(R.id.income_menu_viewpager)).getCurrentItem());
            if (c[2] == WebFragment.class) {
                // The web address travels in the "bundle" extra under WebFragment.GOTOURL, while
                // the title is read back from the fragment's own title view.
                assertEquals(c[4], intent.getBundleExtra("bundle").getString(WebFragment.GOTOURL));
                assertEquals(c[3], text(f.getView(), R.id.title));
            }
        }
        // Button 6 starts no screen: it switches HomeActivity to the disciples tab, and
        // advance(100) lets that fragment transaction run.
        a.findViewById(R.id.home_main_button6).performClick();
        advance(100);
        assertTrue(page(a, HomeActivity.GETDISICIPLE_FRAGMENT).isVisible());
        assertTrue(page(a, HomeActivity.HOME_FRAGMENT).isHidden());
    }

    @Test
    public void pullToRefreshReloadsWithSpinningHeader() throws Exception {
        login("13902000003");
        HomeActivity a = home();
        // The submission comes after the first load, so the shown total can reach 1.00 only
        // through the refresh.
        call("/v/task/submit.json", "taskid=1");
        PtrFrameLayout ptr = a.findViewById(R.id.my_refresh_layout);
        View spinner = ptr.getHeaderView().findViewById(R.id.progress_view);
        assertTrue(ptr.getHeaderView() instanceof RotateLoadingLayout);
        long t = SystemClock.uptimeMillis();
        // All events share one timestamp; the finger goes down at y 100 and moves in steps of 20
        // to y 400, a 300-pixel pull, which must be enough to start a refresh on release.
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 120; y <= 400; y += 20)
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
        assertTrue(ptr.isRefreshing());
        // The spinner animates while refreshing, and the wait requires both that the refresh ended
        // and that the animation was cleared.
        assertTrue(spinner.getAnimation() != null);
        assertTrue(waitFor(() -> !ptr.isRefreshing() && spinner.getAnimation() == null, 10000));
        assertEquals("1.00", text(a, R.id.home_totalAmount));
    }
}
