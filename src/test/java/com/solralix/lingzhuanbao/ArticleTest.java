/*
 * Drives the articles tab end to end against the server. It covers the first page's rows, opening
 * an article and its share sheet, loading twenty rows per page both online and offline, switching
 * among seven channel tabs, and the share sheet's buttons, help page and closing. Helpers log in,
 * open tab 3 and find a page's ListView by the title prefix of its first row, because the
 * ViewPager's children are not ordered by position.
 */
package com.solralix.lingzhuanbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.solralix.lingzhuanbao.entity.NewsInfo;
import com.solralix.lingzhuanbao.fragment.WebFragment;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.BaseShareContent;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The articles tab and sharing an article. */
@Config(qualifiers = "w360dp-h760dp")
public class ArticleTest extends AppTestBase {

    /** The list of the news page whose first row's title starts with channel. */
    static ListView page(ViewPager pager, String channel) {
        // Checks every page the ViewPager has created and returns the first whose list has more
        // than two children and whose first title starts with channel; while none has loaded, the
        // result is null.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ListView list = (ListView) pager.getChildAt(i).findViewById(R.id.common_list);
            if (list.getChildCount() > 2 && text(list.getChildAt(0), R.id.id_title).startsWith(channel)) {
                return list;
            }
        }
        return null;
    }

    /** Logs in, opens tab 3 and waits for the first news page. */
    static HomeActivity openArticles(String mobile) {
        login(mobile);
        // a finger on the screen: touch mode, no row selected
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        HomeActivity home = launch(HomeActivity.class, new Intent());
        home.findViewById(R.id.tab3).performClick();
        // Polls until the first channel's page has rows, moving the clock 100 ms per check for up
        // to about 15 s.
        assertTrue(waitFor(() -> {
            advance(100);
            return page((ViewPager) home.findViewById(R.id.vp_news_list), "推荐") != null;
        }, 15000));
        return home;
    }

    /** Opens the row's article page. */
    static StubActivity openRow(HomeActivity home, int row) {
        ListView list = page((ViewPager) home.findViewById(R.id.vp_news_list), "推荐");
        // The row index serves as both position and id; the intent this starts is then launched as
        // StubActivity.
        list.performItemClick(list.getChildAt(row), row, row);
        return launch(StubActivity.class, nextStarted());
    }

    @Test
    public void tabListsArticlesAndOpensOne() {
        HomeActivity home = openArticles("13904000001");
        ListView list = page((ViewPager) home.findViewById(R.id.vp_news_list), "推荐");
        View row = list.getChildAt(0);
        // The first rows from the server: row 0 shows one cover and a time in minutes, row 1 shows
        // one hour ago, and row 2 shows three covers.
        assertEquals("推荐频道 第1条资讯", text(row, R.id.id_title));
        assertTrue(text(row, R.id.tv_time).matches("\\d+分钟前"));
        // The view count, share price and browse price are joined into one string, so a single
        // assert checks all three.
        assertEquals("阅读0 分享0.1 浏览0.02", text(row, R.id.tv_views_times) + " " + text(row, R.id.tv_share_price)
                + " " + text(row, R.id.tv_browse_price));
        assertEquals(View.VISIBLE, row.findViewById(R.id.image_one).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.image_two).getVisibility());
        assertEquals("1小时前", text(list.getChildAt(1), R.id.tv_time));
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.image_three).getVisibility());

        StubActivity detail = openRow(home, 1);
        assertEquals("推荐频道 第2条资讯", text(detail.getWindow().getDecorView(), R.id.title));
        String url = shadowOf((WebView) detail.findViewById(R.id.article_web)).getLastLoadedUrl();
        // The article page loads the read url with the article id and the logged-in uid, and the
        // share intent must carry that same url and id 2.
        assertEquals("http://www.app.example/read?id=2&uid=" + MoneyTreeApplication.user.getUid(), url);
        detail.findViewById(R.id.action_view).performClick();
        Intent share = nextStarted();
        assertEquals(ArticleShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(url, share.getStringExtra("article_url"));
        assertEquals(2, share.getLongExtra("article_id", 0));
        detail.findViewById(R.id.back).performClick();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void sevenChannelsPageAtTwenty() {
        HomeActivity home = openArticles("13904000002");
        ViewPager pager = (ViewPager) home.findViewById(R.id.vp_news_list);
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tl_tab_title);
        assertEquals(7, tabs.getTabCount());
        ListView list = page(pager, "推荐");
        // The adapter counts one extra row for the footer, so 21 means the first load brought 20
        // articles.
        assertEquals(20, list.getAdapter().getCount() - 1);
        // a tap on the footer row opens nothing
        list.setSelection(20);
        advance(100);
        View foot = list.getChildAt(list.getChildCount() - 1);
        long t = SystemClock.uptimeMillis();
        float y = foot.getTop() + foot.getHeight() / 2f;
        // A down and an up at the footer's middle, 50 ms apart, form a tap, and no activity may
        // start from it.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, y, 0));
        advance(500);
        assertNull(nextStarted());
        // offline, the end of the list loads nothing and takes no page number
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the fling reaches the end but must not load; 26 is the count
        // after a second load, 25 articles plus the footer.
        shadowOf(cm).setActiveNetworkInfo(null);
        list.setSelection(0);
        advance(100);
        list.fling(50000);
        assertFalse(waitFor(() -> {
            advance(100);
            return list.getAdapter().getCount() == 26;
        }, 3000));
        // The network is restored before waiting on the footer, so the next scroll to row 20 loads
        // the second page.
        shadowOf(cm).setActiveNetworkInfo(online);
        hidden(foot);
        list.setSelection(0);
        advance(100);
        list.smoothScrollToPosition(20);
        assertTrue(waitFor(() -> {
            advance(100);
            return list.getAdapter().getCount() == 26;
        }, 15000));
        // recycled rows show as many covers as their own article has
        for (int i = 0; i < list.getChildCount() - 1; i++) {
            View row = list.getChildAt(i);
            // The article number is the title's digits, and every third article has three covers:
            // article 6 shows image_three, article 7 hides it.
            boolean three = Integer.parseInt(text(row, R.id.id_title).replaceAll("\\D", "")) % 3 == 0;
            assertEquals(three ? View.VISIBLE : View.GONE, row.findViewById(R.id.image_three).getVisibility());
        }
        // Position 24 holding id 25 shows the second page appended right after the first twenty.
        assertEquals(25L, ((NewsInfo) list.getItemAtPosition(24)).getId());

        // Tab 6 is the seventh and last channel; selecting it moves the pager, and that page loads
        // its own first article.
        tabs.getTabAt(6).select();
        assertEquals(6, pager.getCurrentItem());
        assertEquals("财经", tabs.getTabAt(6).getText());
        assertTrue(waitFor(() -> {
            advance(100);
            return page(pager, "财经频道 第1条") != null;
        }, 15000));
    }

    @Test
    public void shareCommitsForwardIncome() {
        HomeActivity home = openArticles("13904000003");
        StubActivity detail = openRow(home, 0);
        detail.findViewById(R.id.action_view).performClick();
        ArticleShareActivity sheet = launch(ArticleShareActivity.class, nextStarted());
        sheet.findViewById(R.id.article_share_weixin).performClick();
        // closes waits for the sheet to finish, which the share leads to, before the toast is
        // checked.
        assertTrue(closes(sheet));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        // The share service under this descriptor records what was shared: the target url is the
        // article's read url and the image is its first cover.
        BaseShareContent c = UMServiceFactory.getUMSocialService("com.umeng.share").getSharedContent();
        assertEquals("http://www.app.example/read?id=1&uid=" + MoneyTreeApplication.user.getUid(), c.getTargetUrl());
        assertEquals("http://static.cdn.example/img/article-1-1.jpg", c.getShareImage().getImageUrl());
        // the server credits the committed share as forward income, shown in the balance
        HomeActivity again = launch(HomeActivity.class, new Intent());
        assertTrue(waitFor(() -> {
            advance(100);
            // A new home screen shows a balance of 0.10 once the server has credited the share.
            return "0.10".equals(text(again.getWindow().getDecorView(), R.id.home_totalAmount));
        }, 15000));
    }

    /** The sheet as the article page opens it, with the keys the config gave. */
    static ArticleShareActivity sheet(String weixin, String qqzone) {
        // Builds the intent the way the article page does, with id, title, url, cover, two
        // platform key pairs and the help url; null or empty keys hide the buttons that need them.
        return launch(ArticleShareActivity.class, new Intent().putExtra("article_id", 103L).putExtra("article_title", "文章")
                .putExtra("article_url", URL).putExtra("article_cover", "c.jpg").putExtra("weixin", weixin)
                .putExtra("qqzone", qqzone).putExtra("help", "http://www.helpsite.example/page/sharehelp"));
    }

    /**
     * Article url used by the sheet tests; its id matches the article_id extra of 103.
     */
    static final String URL = "http://www.app.example/read?id=103&uid=1";

    static boolean closes(ArticleShareActivity sheet) {
        return waitFor(() -> {
            advance(100);
            return sheet.isFinishing();
        }, 15000);
    }

    @Test
    public void sheetButtonsHelpAndClosing() {
        // buttons and platforms pair by index, so each button must share to the platform at the
        // same position.
        int[] buttons = {R.id.article_share_weixin, R.id.article_share_moments, R.id.article_share_qqzone, R.id.article_share_qq};
        SHARE_MEDIA[] platforms = {SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QZONE, SHARE_MEDIA.QQ};
        ArticleShareActivity bare = sheet(null, "");
        UMSocialService sdk = UMServiceFactory.getUMSocialService("com.umeng.share");
        for (int i = 0; i < 4; i++) {
            assertEquals(View.GONE, bare.findViewById(buttons[i]).getVisibility());
            // Resetting makes the check below see only the toast from this click.
            ShadowToast.reset();
            // A fresh sheet for each button, because a share closes the sheet it came from.
            sheet("wx1,key1", "qq1,key2").findViewById(buttons[i]).performClick();
            advance(100);
            assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
            assertEquals(platforms[i], sdk.getSharedPlatform());
            BaseShareContent c = sdk.getSharedContent();
            // Title, url, cover and text are concatenated into one string, so one assert checks
            // all four.
            assertEquals("文章" + URL + "c.jpg查看详细", c.getTitle() + c.getTargetUrl() + c.getShareImage().getImageUrl() + c.getShareContent());
        }

        ArticleShareActivity sheet = sheet("wx1,key1", "qq1,key2");
        sheet.findViewById(R.id.article_share_help).performClick();
        Intent help = nextStarted();
        assertEquals(WebFragment.class, help.getSerializableExtra("fragment"));
        Bundle page = help.getBundleExtra("bundle");
        // The help button opens WebFragment with a fixed title and the help url that the intent
        // supplied.
        assertEquals("赚钱攻略 http://www.helpsite.example/page/sharehelp", page.getString(WebFragment.TITLE) + " " + page.getString(WebFragment.GOTOURL));
        // Back and a tap on the root outside the buttons must each close a sheet.
        sheet.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(closes(sheet));
        ArticleShareActivity tapped = sheet("wx1,key1", "qq1,key2");
        tapped.findViewById(R.id.article_share_root).performClick();
        assertTrue(closes(tapped));
    }
}
