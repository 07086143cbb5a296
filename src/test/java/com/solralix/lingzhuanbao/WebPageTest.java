/*
 * Robolectric tests of WebFragment hosted in StubActivity. They cover how a title and URL reach
 * the page, how back walks the web history before closing, how JS alerts settle their JsResult,
 * how downloads turn into view intents, and what the JavaScript bridge named android answers. open
 * builds the same extras the app's screens send, web finds the view, and pressBack sends back the
 * way a key press travels. Intents the app starts are read back in order with nextStarted.
 */
package com.solralix.lingzhuanbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.solralix.lingzhuanbao.fragment.WebFragment;
import com.solralix.lingzhuanbao.interaction.AndroidInteractionEntity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Web pages in WebFragment, their back key, alerts, downloads and the JS bridge. */
public class WebPageTest extends AppTestBase {

    /**
     * One download URL is used by both the download listener and the bridge's installApp. Its
     * package id is the one the bridge must report as not installed.
     */
    static final String APK = "http://static.cdn.example/apk/com.example.game.apk";

    /** StubActivity with a WebFragment, as the screens that link to a page start it. */
    static StubActivity open(String title, String url) {
        Bundle bundle = new Bundle();
        bundle.putString(WebFragment.TITLE, title);
        bundle.putString(WebFragment.GOTOURL, url);
        // WebFragment reads TITLE and GOTOURL from the bundle. StubActivity gets the fragment
        // class as a Serializable extra named fragment and the bundle under the name bundle.
        return launch(StubActivity.class, new Intent().putExtra("bundle", bundle).putExtra("fragment", WebFragment.class));
    }

    static WebView web(StubActivity activity) {
        return (WebView) activity.findViewById(R.id.web);
    }

    /** Back on the page: the web engine hands it to the view's key listener first, else the activity gets it. */
    static void pressBack(StubActivity page, WebView web) {
        // View has no getter for its OnKeyListener, so the listener is read by reflection from
        // ListenerInfo. This depends on the hidden names getListenerInfo and mOnKeyListener.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(web, "getListenerInfo"), "mOnKeyListener");
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // true means the page used back itself. Otherwise a full down and up pair goes to the
        // activity, as a real key press would send it.
        if (!keys.onKey(web, KeyEvent.KEYCODE_BACK, down)) {
            page.dispatchKeyEvent(down);
            page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
    }

    @Test
    public void loginHelpOpensItsPage() {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        login.findViewById(R.id.code_help).performClick();
        // The help link only starts an intent, so the test launches that intent itself to get the
        // page.
        StubActivity page = launch(StubActivity.class, nextStarted());
        assertEquals("零赚宝", text(page, R.id.title));
        assertEquals("http://www.helpsite.example/user/help", shadowOf(web(page)).getLastLoadedUrl());
        page.findViewById(R.id.back).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void schemeAddedBackInHistoryThenCloses() {
        StubActivity page = open("新手学堂", "www.helpsite.example/page/guide");
        assertEquals("新手学堂", text(page, R.id.title));
        WebView web = web(page);
        assertEquals("http://www.helpsite.example/page/guide", shadowOf(web).getLastLoadedUrl());
        // the page's link: the client loads it, the engine keeps both in its history
        shadowOf(web).pushEntryToHistory("http://www.helpsite.example/page/guide");
        // The shadow keeps no history of its own, so entries are pushed around the client's
        // shouldOverrideUrlLoading to act as the engine would.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.helpsite.example/page/question");
        shadowOf(web).pushEntryToHistory("http://www.helpsite.example/page/question");
        assertEquals("http://www.helpsite.example/page/question", shadowOf(web).getLastLoadedUrl());
        pressBack(page, web);
        // The first back is used by the key listener: goBack is called once, the URL returns to
        // the first page and the activity stays.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals("http://www.helpsite.example/page/guide", web.getUrl());
        assertFalse(page.isFinishing());
        // With no earlier entry the listener declines. The activity then gets back and finishes
        // once the clock has moved on.
        pressBack(page, web);
        advance(100);
        assertTrue(page.isFinishing());
    }

    @Test
    public void alertDownloadAndBridge() {
        StubActivity page = open("活动", "http://www.app.example/page/top");
        WebView web = web(page);
        final boolean[] confirmed = new boolean[1];
        // The receiver runs only on confirm, and getResult is true only for a confirmed result, so
        // confirmed[0] records whether the positive button confirmed.
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
        // Returning true tells the engine that the app shows its own dialog. That dialog must
        // carry the alert's message.
        assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, web.getUrl(), "签到成功", result));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("签到成功", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(10);
        assertTrue(confirmed[0]);
        JsResult cancelled = new JsResult(r -> { });
        shadowOf(web).getWebChromeClient().onJsAlert(web, web.getUrl(), "签到成功", cancelled);
        // The negative button cancels the result instead of confirming it. The shadow records this
        // in wasCancelled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        advance(10);
        assertTrue("cancel ends the alert too", shadowOf(cancelled).wasCancelled());

        // A package archive is not fetched in place: the listener starts ACTION_VIEW on the same
        // URL. Action and data are joined so one assertion checks both.
        shadowOf(web).getDownloadListener().onDownloadStart(APK, "", "", "application/vnd.android.package-archive", 100);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW + APK, view.getAction() + view.getDataString());

        AndroidInteractionEntity js = (AndroidInteractionEntity) shadowOf(web).getJavascriptInterface("android");
        String self = BuildConfig.APPLICATION_ID;
        // hasInstallApp answers 101 for an installed package (this app itself) and 102 for a
        // missing one. Self then game therefore reads "101102".
        assertEquals("101102", js.JsCallPhone("hasInstallApp", new String[] {self})
                + js.JsCallPhone("hasInstallApp", new String[] {"com.example.game"}));
        // startApp on this app returns 103 and starts QuitActivity. On a missing package it
        // returns 102.
        assertEquals("103", js.JsCallPhone("startApp", new String[] {self}));
        assertEquals(QuitActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("102", js.JsCallPhone("startApp", new String[] {"com.example.game"}));
        // For a package that is not installed, installApp starts a view of the APK URL once posted
        // work has run.
        js.JsCallPhone("installApp", new String[] {"游戏", APK, "com.example.game"});
        advance(100);
        assertEquals(APK, nextStarted().getDataString());
        // For an installed package nothing is started, and a toast says it is already installed.
        js.JsCallPhone("installApp", new String[] {"零赚宝", "http://static.cdn.example/apk/self.apk", self});
        advance(100);
        assertNull(nextStarted());
        assertEquals("应用已安装", ShadowToast.getTextOfLatestToast());
        // login hands the page the device id from MoneyTreeApplication.
        assertEquals(MoneyTreeApplication.getDeviceId_2(), js.JsCallPhone("login", new String[0]));
        // islogin with argument 1 answers 111 and sets MoneyTreeApplication.mLogin to 1.
        assertEquals("111", js.JsCallPhone("islogin", new String[] {"1"}));
        assertEquals(1, MoneyTreeApplication.mLogin);
    }
}
