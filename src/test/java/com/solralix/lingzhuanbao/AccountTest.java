/*
 * Logs a user in through the login screen, taps the ninth home button and checks that the intent
 * targets NoParasStubActivity carrying AccountFragment. It then checks that the launched page
 * shows the user's uid and the entered mobile, and that back finishes it.
 */
package com.solralix.lingzhuanbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.solralix.lingzhuanbao.fragment.AccountFragment;
import com.solralix.lingzhuanbao.wxapi.NoParasStubActivity;

import org.junit.Test;

/** Button 9 of the home tab opens the account page. */
public class AccountTest extends AppTestBase {

    @Test
    public void buttonNineShowsUidAndPhone() {
        login("13903000021");
        Intent intent = fromHome(R.id.home_main_button9);
        assertEquals(NoParasStubActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(AccountFragment.class, intent.getSerializableExtra("fragment"));
        NoParasStubActivity a = launch(NoParasStubActivity.class, intent);
        assertEquals(MoneyTreeApplication.user.getUid(), text(a, R.id.account_uid));
        assertEquals("13903000021", text(a, R.id.account_phone));
        a.findViewById(R.id.back).performClick();
        assertTrue(a.isFinishing());
    }
}
