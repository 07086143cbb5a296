/*
 * Robolectric tests of the income list, opened from home-tab buttons through fromHome into
 * StubActivity. Its fragment holds a child ViewPager with five tabs. The helper page(...) waits
 * until a tab either shows its empty view or holds more than two list items. The list also counts
 * a header and a footer, so rows(...) subtracts two and row(...) shifts by one. Server state is
 * built with call(...) before the screen opens, and each test compares the rows shown.
 */
package com.solralix.lingzhuanbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** The income history's five tabs, their rows, paging and empty categories. */
public class IncomeHistoryTest extends AppTestBase {

    /**
     * Computed once when the class loads, in the default time zone, in the yyyy.MM.dd form the
     * rows show.
     */
    static final String TODAY = new SimpleDateFormat("yyyy.MM.dd").format(new Date());

    /** Opens the income list from a panel or button of the home tab. */
    static StubActivity open(int button) {
        return launch(StubActivity.class, fromHome(button));
    }

    /** The page of tab i, once its first load answered. */
    static View page(StubActivity a, int i) {
        // The tab's fragment is found by FragmentPagerAdapter's "android:switcher:<pager
        // id>:<position>" tag, so tests select a tab before asking for its page.
        View page = a.getSupportFragmentManager().findFragmentById(android.R.id.content).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.income_menu_viewpager + ":" + i).getView();
        // More than two items means at least one real row beyond the header and footer; the result
        // of the wait is ignored, so a timeout shows up in the caller's assertions.
        waitFor(() -> page.findViewById(R.id.income_detail_empty).isShown() || ((ListView) page.findViewById(R.id.income_detail_list)).getCount() > 2, 10000);
        return page;
    }

    /** Row i as shown: date, name, amount. */
    static String row(View page, int i) {
        ListView list = page.findViewById(R.id.income_detail_list);
        // Position 0 is the header, so row 0 is adapter item 1.
        View v = list.getAdapter().getView(i + 1, null, list);
        return text(v, R.id.income_detail_item_time) + " " + text(v, R.id.income_detail_item_name) + " " + text(v, R.id.income_detail_item_price);
    }

    static int rows(View page) {
        return ((ListView) page.findViewById(R.id.income_detail_list)).getCount() - 2;
    }

    @Test
    public void dayIncomeListsTaskIncome() throws Exception {
        login("13902000021");
        call("/v/task/submit.json", "taskid=1");
        call("/v/task/submit.json", "taskid=2");
        StubActivity a = open(R.id.home_day_income);
        TabLayout tabs = a.findViewById(R.id.income_menu_tab);
        String shown = "";
        for (int i = 0; i < tabs.getTabCount(); i++)
            shown += tabs.getTabAt(i).getText() + " ";
        // Each title is followed by a space, which accounts for the trailing space after the fifth
        // tab.
        assertEquals("任务收益 转发收益 师徒收益 红包收益 精品收益 ", shown);
        View page = page(a, 0);
        assertEquals(2, rows(page));
        // Task 2 and task 1 show as rows dated today, paying 0.1 and 1 respectively.
        assertEquals(TODAY + " 每日签到 0.1", row(page, 0));
        assertEquals(TODAY + " 新人奖励 1", row(page, 1));
        assertEquals("任务名称", text(page, R.id.income_item_header_desc));
    }

    @Test
    public void tabsShowTheirCategoriesOrWhatIsMissing() throws Exception {
        login("13902000022");
        call("/v/article/commit.json", "id=101");
        // The lucky-money answer's attachment holds lastDate and price, and the row is built from
        // both.
        JSONObject luck = new JSONObject(call("/v/user/luckyMoney.json", "")).getJSONObject("attachment");
        // Task 9 is started before it is submitted, and its income lands in the fifth tab.
        call("/v/task/start.json", "taskid=9");
        call("/v/task/submit.json", "taskid=9");
        StubActivity a = open(R.id.home_extend_income);
        // Opening from the extend panel starts on tab 2, and a user with no disciples gets the
        // empty view there.
        View disciples = page(a, 2);
        assertTrue(disciples.findViewById(R.id.income_detail_empty).isShown());
        assertEquals("你还没有师徒收益", text(disciples, R.id.income_empty_title));
        TabLayout tabs = a.findViewById(R.id.income_menu_tab);
        tabs.getTabAt(1).select();
        assertEquals(TODAY + " 分享文章 0.1", row(page(a, 1), 0));
        tabs.getTabAt(3).select();
        View lucky = page(a, 3);
        Calendar slot = Calendar.getInstance();
        slot.setTimeInMillis(luck.getLong("lastDate"));
        // The row shows the hour of lastDate followed by ":00" and the price under "0.##", so a
        // price of 0.50 shows as "0.5" and 1.00 as "1".
        assertEquals(TODAY + " " + slot.get(Calendar.HOUR_OF_DAY) + ":00 " + new DecimalFormat("0.##").format(luck.getDouble("price")), row(lucky, 0));
        assertEquals("时间段", text(lucky, R.id.income_item_header_desc));
        tabs.getTabAt(4).select();
        assertEquals(TODAY + " 浏览广告 旅行特惠 0.2", row(page(a, 4), 0));
    }

    @Test
    public void disciplesIncomeShowsTheDisciplesMobile() throws Exception {
        login("13902000024");
        String master = MoneyTreeApplication.user.getUid();
        // The console mark lets the sign-up find codes printed only from here on.
        int mark = CONSOLE.size();
        LoginActivity signUp = launch(LoginActivity.class, new Intent());
        ((EditText) signUp.findViewById(R.id.invite_code_input)).setText(master);
        // The new user signs up with the first user's uid as invite code, which makes them a
        // disciple.
        login(signUp, "13902000025", mark);
        call("/v/task/submit.json", "taskid=2");
        login("13902000024");
        StubActivity a = open(R.id.home_extend_income);
        // The disciple's 0.10 task gives the master 0.01, and the row names the disciple by
        // mobile.
        assertEquals(TODAY + " 13902000025 0.01", row(page(a, 2), 0));
    }

    @Test
    public void recreatedListTakesBackItsPages() throws Exception {
        login("13902000026");
        call("/v/article/commit.json", "id=101");
        // Built through ActivityController so it can be recreated; tab 1 is loaded first.
        ActivityController<StubActivity> c = Robolectric.buildActivity(StubActivity.class, fromHome(R.id.home_extend_income)).setup();
        page(c.get(), 1);
        StubActivity a = c.recreate().get();
        // A single fragment after recreation means the restored income fragment was reused, not
        // duplicated.
        assertEquals(1, a.getSupportFragmentManager().getFragments().size());
        assertEquals(TODAY + " 分享文章 0.1", row(page(a, 1), 0));
    }

    /** Flings the list to its end, which loads the next page; returns the rows then shown. */
    static int flingToTheEnd(View page) {
        ListView list = page.findViewById(R.id.income_detail_list);
        int before = rows(page);
        // A fling hard enough to reach the end; each poll advances the clock, and after 3000 the
        // count is returned whether or not it grew.
        list.fling(50000);
        waitFor(() -> {
            advance(100);
            return rows(page) > before;
        }, 3000);
        return rows(page);
    }

    @Test
    public void nextPagesLoadAtTheListsEnd() throws Exception {
        login("13902000023");
        // The first 25 ids are 1 to 25 and the other 16 are 101 to 116, giving 41 shared articles.
        for (int i = 1; i <= 41; i++)
            call("/v/article/commit.json", "id=" + (i <= 25 ? i : 75 + i));
        StubActivity a = open(R.id.home_main_button2);
        ((TabLayout) a.findViewById(R.id.income_menu_tab)).getTabAt(1).select();
        View page = page(a, 1);
        // A page holds 20 rows, so 41 rows load as 20, 40 and 41.
        assertEquals(20, rows(page));
        ListView list = page.findViewById(R.id.income_detail_list);
        LinearLayout footer = (LinearLayout) list.getAdapter().getView(list.getCount() - 1, null, list);
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals("上拉加载更多", ((TextView) footer.getChildAt(1)).getText().toString());
        // offline, the fling loads nothing and takes no page number
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // The next online fling gives 40, not 41, which shows the offline attempt did not use up
        // page 2.
        assertEquals(20, flingToTheEnd(page));
        shadowOf(cm).setActiveNetworkInfo(online);
        hidden(footer);
        assertEquals(40, flingToTheEnd(page));
        assertEquals(41, flingToTheEnd(page));
        // page 4 brings nothing: the rows stay
        hidden(footer);
        assertEquals(41, flingToTheEnd(page));
        assertTrue(page.findViewById(R.id.income_detail_content).isShown());
    }
}
