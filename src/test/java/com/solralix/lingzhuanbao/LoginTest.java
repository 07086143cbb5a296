/*
 * Robolectric tests of LoginActivity's two steps: a phone step (picture code, mobile, agreement,
 * get-code button) and a code step (SMS code, invite code, login). The stub server prints the
 * picture code and each SMS code to CONSOLE, and printed(pattern, mark) reads them from output
 * after a mark. The helper toCodeStep moves a screen to the code step. Tests cover the LoginHelper
 * path with its callback and broadcast, the local checks and server errors, resend, and the way
 * back.
 */
package com.solralix.lingzhuanbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solralix.lingzhuanbao.db.UserInfoManager;
import com.solralix.lingzhuanbao.entity.UserInfo;
import com.solralix.util.LoginHelper;
import com.solralix.util.request.impl.InitRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** Log in through LoginActivity: picture code, SMS code, login, its checks and errors. */
public class LoginTest extends AppTestBase {

    static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Fills in the phone step and waits for the code step; returns the SMS code sent. */
    static String toCodeStep(LoginActivity a, String mobile, int mark) {
        // The caller's mark was taken before the launch, so the picture code printed on launch is
        // found.
        type(a, R.id.tel_photocode_input, printed(PICTURE, mark));
        type(a, R.id.tel_num_input, mobile);
        // Re-marked so that only the SMS printed for this click can match.
        mark = CONSOLE.size();
        a.findViewById(R.id.tv_get_voice).performClick();
        String sms = printed("stubserver SMS to " + mobile + ": (\\d+)", mark);
        assertTrue(waitFor(() -> text(a, R.id.title).equals("填写验证码"), 5000));
        return sms;
    }

    @Test
    public void loginThroughHelper() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        final boolean[] called = new boolean[2];
        // LoginHelper starts LoginActivity, which is taken below as the next started intent, and
        // runs the callback after a successful login.
        LoginHelper.login(from, () -> called[0] = true);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                called[1] = true;
            }
        }, new IntentFilter(HomeActivity.UPDATE_USER_ACTION));
        InitRequest.initCode = 0;
        int mark = CONSOLE.size();
        LoginActivity a = launch(LoginActivity.class, nextStarted());
        ImageView picture = a.findViewById(R.id.get_v_photocode);
        // A 100-wide bitmap means the picture code has loaded.
        assertTrue("picture code shown", waitFor(() -> picture.isEnabled()
                && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 100, 10000));
        String mobile = "13901000201";
        type(a, R.id.tel_code_input, toCodeStep(a, mobile, mark));
        assertEquals(mobile, text(a, R.id.tv_notice_number));
        assertTrue(shown(a, R.id.rl_code) && shown(a, R.id.login) && !shown(a, R.id.rl_number));
        a.findViewById(R.id.login).performClick();
        assertTrue(waitFor(() -> shown(a, R.id.ll_login_sucess), 10000));
        // Success is shown first; the callback and finishing come only after advance(1000).
        assertFalse(called[0] || a.isFinishing());
        advance(1000);
        assertTrue(called[0] && called[1] && a.isFinishing());
        UserInfo stored = UserInfoManager.getInstance().getUserInfo();
        assertEquals(1, stored.isLogin);
        assertEquals(mobile, stored.getTelphoneNum());
        assertEquals(MoneyTreeApplication.user.getUid(), stored.getUid());
        assertEquals("init ran", 200, InitRequest.initCode);
    }

    @Test
    public void getCodeChecks() {
        // Emptied before the login, so the model rejection below relies on the list that the
        // login's init loads.
        InitRequest.known_emulator_models = new String[0];
        login("13901000202");
        int mark = CONSOLE.size();
        LoginActivity a = launch(LoginActivity.class, new Intent());
        View get = a.findViewById(R.id.tv_get_voice);
        type(a, R.id.tel_photocode_input, printed(PICTURE, mark));
        // Ten digits trips the mobile check first.
        type(a, R.id.tel_num_input, "1390100020");
        get.performClick();
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        type(a, R.id.tel_num_input, "13901000203");
        ShadowBuild.setModel("Droid4X");
        get.performClick();
        assertEquals("设备不合法", ShadowToast.getTextOfLatestToast());
        ShadowBuild.setModel("Pixel");
        // The agreement image toggles consent: this click withdraws it, and the second click
        // restores it.
        a.findViewById(R.id.accept_argument_img).performClick();
        get.performClick();
        assertEquals("请同意用户协议", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.accept_argument_img).performClick();
        type(a, R.id.tel_photocode_input, "AB3");
        get.performClick();
        assertEquals("图形码错误", ShadowToast.getTextOfLatestToast());
        // Every check failed before any request, so the button stays enabled and the title is
        // still the phone step's.
        assertTrue("no code requested", get.isEnabled());
        assertEquals("登录", text(a, R.id.title));
    }

    @Test
    public void loginErrors() {
        String mobile = "13901000204";
        int mark = CONSOLE.size();
        LoginActivity a = launch(LoginActivity.class, new Intent());
        toCodeStep(a, mobile, mark);
        // A three-digit code is rejected locally.
        type(a, R.id.tel_code_input, "123");
        a.findViewById(R.id.login).performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        type(a, R.id.tel_code_input, "000000");
        for (String invite : new String[] {"1234567", "12345678901"}) {
            // Cleared each round so one round's toast cannot satisfy the next.
            ShadowToast.reset();
            type(a, R.id.invite_code_input, invite);
            a.findViewById(R.id.login).performClick();
            assertEquals("邀请码错误", ShadowToast.getTextOfLatestToast());
        }
        // Twelve characters passes the local invite check, so the server's rejection of the code
        // is what shows.
        type(a, R.id.invite_code_input, "123456789012");
        a.findViewById(R.id.login).performClick();
        assertTrue(waitFor(() -> shown(a, R.id.ll_login_fail), 10000));
        assertEquals("验证码错误", text(a, R.id.tv_fail));
        assertFalse(a.isFinishing());
        assertEquals(0, MoneyTreeApplication.user.isLogin);
    }

    @Test
    public void resendTappedTwiceSendsOneCode() throws Exception {
        String mobile = "13901000206";
        int mark = CONSOLE.size();
        LoginActivity a = launch(LoginActivity.class, new Intent());
        toCodeStep(a, mobile, mark);
        // The countdown is set to 1 by reflection, so the resend label appears without a full
        // wait.
        java.lang.reflect.Field left = LoginActivity.class.getDeclaredField("surplusTime");
        left.setAccessible(true);
        left.setInt(a, 1);
        assertTrue(waitFor(() -> text(a, R.id.get_v_code).equals("重新发送"), 5000));
        mark = CONSOLE.size();
        a.findViewById(R.id.get_v_code).performClick();
        a.findViewById(R.id.get_v_code).performClick();
        // Waits for at least one SMS; advance(1000) then gives a second request time to print.
        printed("stubserver SMS to " + mobile + ": (\\d+)", mark);
        advance(1000);
        byte[] out = CONSOLE.toByteArray();
        // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of SMS lines, which must be 1.
        assertEquals(1, new String(out, mark, out.length - mark, "UTF-8").split("stubserver SMS to " + mobile, -1).length - 1);
    }

    @Test
    public void titleBarBackReturnsToPhoneStep() {
        int mark = CONSOLE.size();
        LoginActivity a = launch(LoginActivity.class, new Intent());
        toCodeStep(a, "13901000205", mark);
        mark = CONSOLE.size();
        // Back from the code step restores the phone step and hides the code fields and the back
        // button.
        a.findViewById(R.id.back).performClick();
        assertEquals("登录", text(a, R.id.title));
        assertTrue(shown(a, R.id.rl_number) && shown(a, R.id.rl_photocode) && shown(a, R.id.tv_get_voice));
        assertFalse(shown(a, R.id.rl_code) || shown(a, R.id.login) || shown(a, R.id.back));
        assertTrue("a new picture code", printed(PICTURE, mark) != null);
    }
}
