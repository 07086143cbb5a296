/*
 * Checks the disciples tab against the server. After login, tab 4 fills the invite code, rule and
 * income, loads a cover 130 dp tall, and its buttons open the invite share, the disciples page and
 * the help page. A second test makes the session token stale so the tab's request is refused. It
 * then checks for the no-network toast and that the invite and face buttons start nothing.
 */
package com.solralix.lingzhuanbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;

import com.solralix.util.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The disciples tab (tab 4): invite code and rules from the server, invite share, web pages. */
public class DisciplesTest extends AppTestBase {

    static HomeActivity disciplesTab(String mobile) {
        login(mobile);
        HomeActivity home = launch(HomeActivity.class, new Intent());
        home.findViewById(R.id.tab4).performClick();
        advance(100);
        return home;
    }

    /** Opens the web page the intent names in StubActivity; returns the url its WebView loads. */
    static String webPage(Intent intent) {
        // Launches the intent as StubActivity and returns the url its web view loaded last.
        StubActivity page = launch(StubActivity.class, intent);
        return shadowOf((WebView) page.findViewById(R.id.web)).getLastLoadedUrl();
    }

    @Test
    public void tabShowsInviteAndOpensShareAndPages() throws Exception {
        HomeActivity home = disciplesTab("13905000001");
        String uid = MoneyTreeApplication.user.getUid();
        assertTrue(waitFor(() -> text(home, R.id.extend_invite_code).equals("邀请码:" + uid), 10000));
        assertTrue(text(home, R.id.extend_rule).startsWith("好友通过你的邀请码注册"));
        assertEquals("累计师徒收益0元", text(home, R.id.extend_desc));
        ImageView cover = home.findViewById(R.id.extend_cover);
        // The cover counts as loaded once its bitmap height equals Utils.dp2px(130).
        assertTrue(waitFor(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap().getHeight() == Utils.dp2px(130), 10000));
        String link = "http://www.app.example/invite?inviteCode=" + uid;

        home.findViewById(R.id.extend_invite).performClick();
        Intent invite = nextStarted();
        assertEquals(link, invite.getStringExtra("targetUrl"));
        ShareInviteActivity share = launch(ShareInviteActivity.class, invite);
        // ShareInviteActivity starts a chooser; the wrapped ACTION_SEND intent's text must end
        // with the invite link, and the activity finishes right after.
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
        assertTrue(share.isFinishing());

        home.findViewById(R.id.action_view).performClick();
        String disciples = webPage(nextStarted());
        assertEquals("https://www.app.example/disciples?uid=" + uid + "&token=" + MoneyTreeApplication.user.getToken(), disciples);
        assertTrue(read(disciples).contains("邀请码 " + uid)); // the page as the server gives it to this user
        home.findViewById(R.id.extend_help).performClick();
        assertEquals("http://www.helpsite.example/page/disciplehelp", webPage(nextStarted()));
    }

    @Test
    public void refusedRequestToastsAndLeavesButtonsIdle() {
        login("13905000002");
        HomeActivity home = launch(HomeActivity.class, new Intent());
        // A token the server does not accept makes the request from tab 4 fail.
        MoneyTreeApplication.user.setToken("stale");
        home.findViewById(R.id.tab4).performClick();
        assertTrue(waitFor(() -> home.getString(R.string.no_network).equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The invite code stays empty, and with no data loaded the invite and face buttons start
        // nothing.
        assertEquals("", text(home, R.id.extend_invite_code));
        home.findViewById(R.id.extend_invite).performClick();
        home.findViewById(R.id.extend_face).performClick();
        assertNull(nextStarted());
    }
}
