/*
 * Robolectric tests of the hourly lucky-money draw, each logging in its own user, opening
 * LuckMoneyActivity as the home tab's button does and clicking the draw image. The draw disables
 * itself at once and then waits for the server's answer. A win shows an amount above zero, a miss
 * shows a zero amount, and a refusal toasts and enables the draw again. A result is kept for the
 * hour, so a reopened screen shows the same result and the next hour's time, and the @Before step
 * keeps every test inside one hour.
 */
package com.solralix.lingzhuanbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** The lucky-money draw, its stored result and a refused draw. */
public class LuckMoneyTest extends AppTestBase {

    /** Not in an hour's last seconds, so that a draw and what follows it fall in one period. */
    @Before
    public void notAtTheHoursEnd() throws Exception {
        Calendar c = Calendar.getInstance();
        // Seconds into the current hour, from 0 to 3599. Past 3570 the run sleeps into the next
        // hour: at 59:45, s is 3585 and it sleeps 16 s, waking one second after the hour.
        int s = c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
        if (s > 3570)
            Thread.sleep((3601 - s) * 1000L);
    }

    /** Opens the draw as the home tab's button does. */
    static LuckMoneyActivity open() {
        return launch(LuckMoneyActivity.class, fromHome(R.id.home_main_button3));
    }

    static String nextHour() {
        Calendar c = Calendar.getInstance();
        // Calendar.add rolls hour 23 over to 0, so a run at 23:xx expects the text to end in 0:00,
        // not 24:00.
        c.add(Calendar.HOUR_OF_DAY, 1);
        return "下一次领取时间" + c.get(Calendar.HOUR_OF_DAY) + ":00";
    }

    @Test
    public void drawShowsAmountAndNextTime() throws Exception {
        login("13902000011");
        // Unlike the next test's user, this user has a submitted task before the draw, and the
        // draw then pays an amount above zero.
        call("/v/task/submit.json", "taskid=1");
        LuckMoneyActivity a = open();
        View draw = a.findViewById(R.id.home_luckmoney_image);
        assertTrue(draw.isEnabled());
        draw.performClick();
        assertFalse(draw.isEnabled());
        assertTrue(waitFor(() -> a.findViewById(R.id.home_luckmoney_result).isShown(), 10000));
        assertEquals("领取成功", text(a, R.id.home_luckmoney_result));
        assertTrue(Double.parseDouble(text(a, R.id.home_luckmoney_price)) > 0);
        assertEquals(nextHour(), text(a, R.id.home_luckmoney_time));
        assertTrue(open().findViewById(R.id.home_luckmoney_unit).isShown()); // reopened: the amount keeps its unit
    }

    @Test
    public void noPacketIsShownAgainOnReopenWithTheDrawDisabled() {
        login("13902000012");
        LuckMoneyActivity a = open();
        a.findViewById(R.id.home_luckmoney_image).performClick();
        assertTrue(waitFor(() -> a.findViewById(R.id.home_luckmoney_result).isShown(), 10000));
        assertEquals("  0", text(a, R.id.home_luckmoney_price));
        assertEquals("没抢到红包", text(a, R.id.home_luckmoney_result));
        assertTrue(a.findViewById(R.id.home_luckmoney_unit).isShown());
        a.findViewById(R.id.home_luckmoney_close).performClick();
        advance(1000);
        assertTrue(a.isFinishing());
        LuckMoneyActivity again = open();
        assertFalse(again.findViewById(R.id.home_luckmoney_image).isEnabled());
        assertEquals("  0", text(again, R.id.home_luckmoney_price));
        assertEquals("没抢到红包", text(again, R.id.home_luckmoney_result));
        assertEquals(nextHour(), text(again, R.id.home_luckmoney_time));
    }

    @Test
    public void refusedDrawToastsAndEnablesTheDrawAgain() throws Exception {
        login("13902000013");
        // The draw is taken once through the API before the screen opens, so the screen's own draw
        // in the same hour is refused.
        call("/v/user/luckyMoney.json", "");
        LuckMoneyActivity a = open();
        View draw = a.findViewById(R.id.home_luckmoney_image);
        draw.performClick();
        assertFalse(draw.isEnabled());
        assertTrue(waitFor(() -> draw.isEnabled(), 10000));
        assertEquals("抢红包失败,请重试", ShadowToast.getTextOfLatestToast());
        assertFalse(a.findViewById(R.id.home_luckmoney_result).isShown());
    }
}
