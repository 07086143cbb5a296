/*
 * Robolectric tests of the withdraw screen opened from the home tab, and of the withdraw history
 * list. A balance is built by posting requests with call(). The screen is then opened with open,
 * filled with fill, and an amount is chosen with pick. history follows the history link and waits
 * for its rows, and drag scrolls the list to its end to load the next page. The tests check the
 * shown amount, category colors, the account and name checks, a refused second request, and review
 * statuses with paging both offline and online.
 */
package com.solralix.lingzhuanbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.solralix.lingzhuanbao.fragment.WebFragment;
import com.solralix.lingzhuanbao.fragment.WithdrawHistoryFragment;
import com.solralix.lingzhuanbao.widget.LoadMoreView;
import com.solralix.util.DES3Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Withdraw to Alipay (home tab button 1) and the withdraw history. */
public class WithdrawTest extends AppTestBase {

    /** 10 yuan earned by sharing: the app's commit of 100 shared articles, 10 fen each. */
    static void earnTenYuan() throws Exception {
        for (int i = 0; i < 100; i++) {
            // Ids run 1 to 25, 101 to 125, 201 to 225 and 301 to 325. i/25*100 picks the hundred
            // and i%25+1 the item, so i=26 gives 102.
            call("/v/article/commit.json", "id=" + (i / 25 * 100 + i % 25 + 1));
        }
    }

    /** As the app sends account and name. */
    static String des(String s) throws Exception {
        // Encrypts with 3DES, then Base64-encodes, then URL-encodes, so the value can go straight
        // into a form body for call().
        return URLEncoder.encode(DES3Utils.encodeBase64(DES3Utils.encryptMode(s.getBytes(), DES3Utils.generateSecretKey("KEY_HERE"))), "utf-8");
    }

    static StubActivity open(Intent intent) {
        StubActivity a = launch(StubActivity.class, intent);
        // The screen counts as ready once the category grid shows four items. Each poll moves the
        // clock by 20, and 10000 is waitFor's limit.
        assertTrue(waitFor(() -> {
            advance(20);
            return ((GridView) a.findViewById(R.id.withdraw_category)).getChildCount() == 4;
        }, 10000));
        return a;
    }

    static void fill(StubActivity a, String alipay, String again, String name) {
        ((EditText) a.findViewById(R.id.withdraw_alipay)).setText(alipay);
        ((EditText) a.findViewById(R.id.withdraw_realipay)).setText(again);
        ((EditText) a.findViewById(R.id.withdraw_name)).setText(name);
        // The three fields are set before the click because the submit reads them and runs all
        // input checks.
        a.findViewById(R.id.withdraw_submit).performClick();
    }

    static void pick(StubActivity a, int position) {
        GridView grid = a.findViewById(R.id.withdraw_category);
        // Clicks the child view as a tap would. The position also serves as the item id.
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    static String row(ListView list, int position) {
        // Builds a fresh row view from the adapter, not the one on screen, and joins its first
        // four TextViews with spaces. A record under review reads as date, 支付宝, 待审核, 10.
        ViewGroup row = (ViewGroup) list.getAdapter().getView(position, null, list);
        String s = "";
        for (int i = 0; i < 4; i++) {
            s += (i > 0 ? " " : "") + ((TextView) row.getChildAt(i)).getText();
        }
        return s;
    }

    static ListView history(StubActivity withdraw, int rows) {
        // The history link starts a StubActivity that names WithdrawHistoryFragment, and the test
        // launches that activity itself.
        withdraw.findViewById(R.id.withdraw_history).performClick();
        Intent intent = nextStarted();
        assertEquals(WithdrawHistoryFragment.class, intent.getSerializableExtra("fragment"));
        StubActivity a = launch(StubActivity.class, intent);
        ListView list = a.findViewById(R.id.withdraw_history_list);
        assertTrue(waitFor(() -> {
            advance(20);
            // With records, the adapter holds one item before them and the load-more footer after
            // them. One record therefore gives a count of 3, and row(list, 1) is the first record.
            // With no records the empty view must show.
            return rows == 0 ? a.findViewById(R.id.withdraw_history_empty).isShown() : list.getAdapter().getCount() == rows + 2;
        }, 10000));
        return list;
    }

    @Test
    public void withdrawFromHomeButton() throws Exception {
        login("13903000001");
        earnTenYuan();
        StubActivity a = open(fromHome(R.id.home_main_button1));
        assertEquals("10", text(a, R.id.withdraw_amount));
        assertEquals("提现须知：满10元可提现，1-3个工作日到账", text(a, R.id.withdraw_notice));
        a.findViewById(R.id.withdraw_notice).performClick();
        Intent web = nextStarted();
        assertEquals(WebFragment.class, web.getSerializableExtra("fragment"));
        assertEquals("http://www.helpsite.example/page/withdraw", web.getBundleExtra("bundle").getString(WebFragment.GOTOURL));
        GridView grid = a.findViewById(R.id.withdraw_category);
        TextView first = grid.getChildAt(0).findViewById(R.id.withdraw_category_item);
        TextView second = grid.getChildAt(1).findViewById(R.id.withdraw_category_item);
        assertEquals("10元", first.getText().toString());
        // The selected 10元 item uses the orange text color, and the item beside it uses the cancel
        // color.
        assertEquals(a.getResources().getColor(R.color.i_home_text_org), first.getCurrentTextColor());
        assertEquals(a.getResources().getColor(R.color.i_home_text_cancel), second.getCurrentTextColor());
        assertTrue(a.findViewById(R.id.withdraw_submit).isEnabled());

        fill(a, "13903000001", "13903000001", "张三");
        // The fields lock as soon as the request goes out, before any answer arrives.
        assertFalse("read-only while sent", a.findViewById(R.id.withdraw_alipay).isEnabled());
        assertTrue(waitFor(() -> a.findViewById(R.id.withdraw_complete).isShown(), 10000));
        // On success the complete view replaces the form.
        assertFalse(a.findViewById(R.id.withdraw_from).isShown());
        // the server took the decrypted account and name: the history shows it under review
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals(today + " 支付宝 待审核 10", row(history(a, 1), 1));
    }

    @Test
    public void amountAndInputRulesAndRefusal() throws Exception {
        login("13903000002");
        Intent intent = fromHome(R.id.home_main_button1);
        // With no earnings the amount reads 0元 and submit is disabled with the low-balance text.
        StubActivity empty = open(intent);
        Button submit = empty.findViewById(R.id.withdraw_submit);
        assertEquals("0元", text(empty, R.id.withdraw_amount));
        assertFalse(submit.isEnabled());
        assertEquals("可用取现余额不足", submit.getText().toString());

        earnTenYuan();
        // A new screen from the same intent reads the new balance. The empty one stays open.
        StubActivity a = open(intent);
        Button button = a.findViewById(R.id.withdraw_submit);
        // Item 1 is out of reach with 10 yuan, while item 0 (10元) makes the button usable again.
        pick(a, 1);
        assertFalse(button.isEnabled());
        assertEquals("可用取现余额不足", button.getText().toString());
        pick(a, 0);
        assertTrue(button.isEnabled());
        assertEquals("确定", button.getText().toString());

        // Each case breaks one rule so its own toast appears: account format, then the repeat
        // matching, then the name.
        fill(a, "alipay-13903", "alipay-13903", "张三");
        assertEquals("请输入正确的支付宝账号", ShadowToast.getTextOfLatestToast());
        fill(a, "pay@example.com", "pay@example.org", "张三");
        assertEquals("请输入正确的重复支付宝账号", ShadowToast.getTextOfLatestToast());
        fill(a, "pay@example.com", "pay@example.com", "张");
        assertEquals("请输入正确的姓名", ShadowToast.getTextOfLatestToast());
        // The toast is cleared so a stale message cannot pass. A 12-character name is refused,
        // while the 11-character name below passes the local checks.
        ShadowToast.reset();
        fill(a, "pay@example.com", "pay@example.com", "张三李四王五赵六孙七周吴");
        assertEquals("12 characters", "请输入正确的姓名", ShadowToast.getTextOfLatestToast());
        // A refused input leaves the form editable.
        assertTrue(a.findViewById(R.id.withdraw_alipay).isEnabled());

        // the balance goes through a second withdraw screen: this one's request is refused
        StubActivity other = open(intent);
        fill(other, "pay@example.com", "pay@example.com", "张三");
        assertTrue(waitFor(() -> other.findViewById(R.id.withdraw_complete).isShown(), 10000));
        ShadowToast.reset();
        // This 11-character name passes the local checks, so 提交失败 comes from the server. The form,
        // the name field and the button must all be usable again after it.
        fill(a, "pay@example.com", "pay@example.com", "张三李四王五赵六孙七周");
        assertTrue(waitFor(() -> "提交失败".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(a.findViewById(R.id.withdraw_from).isShown());
        EditText name = a.findViewById(R.id.withdraw_name);
        assertTrue(name.isEnabled() && name.isFocusable());
        assertTrue(button.isEnabled());
    }

    @Test
    public void historyStatusesPagingAndEmptyView() throws Exception {
        login("13903000003");
        StubActivity a = open(fromHome(R.id.home_main_button1));
        // Before any withdraw the empty view shows and the list is hidden.
        assertFalse(history(a, 0).isShown());

        earnTenYuan();
        // 20 refused at review (not a Chinese real name: the amount stays), then one under review
        for (int i = 0; i <= 20; i++) {
            // These requests go to the endpoint directly with category 1 and fields encrypted by
            // des(), skipping the screen's name check. i from 0 to 20 makes 21 requests.
            call("/v/user/submitWithdraw.json", "category=1&alipay=" + des("pay@example.com")
                    + "&name=" + des(i < 20 ? "Zhang San" : "张三"));
        }
        // 21 records, but the wait is for 20 + 2 = 22 items. The first page holds 20 records
        // newest first, so row 1 is the last request, the one under review.
        ListView list = history(a, 20);
        assertTrue(row(list, 1).endsWith(" 支付宝 待审核 10"));
        // Position 21, right after 20 records, is the load-more footer.
        LoadMoreView foot = (LoadMoreView) list.getAdapter().getView(21, null, list);
        assertEquals(View.VISIBLE, foot.getVisibility());
        assertEquals("上拉加载更多", ((TextView) foot.getChildAt(1)).getText().toString());
        // offline, the drag to the end loads nothing and takes no page number
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(drag(list, 23));
        shadowOf(cm).setActiveNetworkInfo(online);
        hidden(foot);
        // the user drags the list to its end: page 2 is appended
        assertTrue(drag(list, 23));
        assertTrue(row(list, 21).endsWith(" 支付宝 未通过 10"));
        // page 3 brings nothing: the rows stay
        hidden(foot);
        // 24 would mean a row was added. false after the full wait shows that none came.
        assertFalse(drag(list, 24));
        assertTrue(list.isShown() && list.getAdapter().getCount() == 23);
    }

    /** Drags the list to its end; whether it then shows count items. */
    static boolean drag(ListView list, int count) {
        // All events share down time t. Each of the 35 moves is 50 later and 50 px higher, from y
        // 300 to far above the list, so the list reaches its last item.
        long t = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 300, 0));
        for (int y = 250; y > -1500; y -= 50) {
            list.onTouchEvent(MotionEvent.obtain(t, t += 50, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        list.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, -1500, 0));
        // Polls for up to 3000 for the expected count. false means the count never got there.
        return waitFor(() -> {
            advance(20);
            return list.getAdapter().getCount() == count;
        }, 3000);
    }
}
