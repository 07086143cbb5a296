/*
 * Launches UserActivity on the order-manager fragment and checks the two ways it closes. The first
 * is a local broadcast of CLOSE_ACTION. The second is back interactions, which pop the fragment
 * back stack before finishing the activity. open, launch and advance are shared by both tests.
 */
package com.solralix.lingzhuanbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** UserActivity, opened as RechargeFragment opens the order list. */
public class UserScreenTest extends AppTestBase {

    /**
     * The same extra that the order-list entry sends, so the activity starts on
     * ORDER_MANAGER_FRAGMENT and not on its default screen.
     */
    static UserActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserActivity.class);
        intent.putExtra(UserActivity.KEY_FRAGMENT_NAME, UserActivity.ORDER_MANAGER_FRAGMENT);
        return launch(UserActivity.class, intent);
    }

    @Test
    public void closesOnTheCloseBroadcast() {
        UserActivity user = open();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent(UserActivity.CLOSE_ACTION));
        // LocalBroadcastManager delivers through a handler on the main looper, so the clock must
        // move on before isFinishing can turn true.
        advance(10);
        assertTrue(user.isFinishing());
    }

    @Test
    public void backPopsThenFinishesOnEmptyStack() {
        UserActivity user = open();
        FragmentManager fm = user.getSupportFragmentManager();
        for (String name : new String[] {"a", "b"}) {
            fm.beginTransaction().add(new Fragment(), name).addToBackStack(name).commit();
            // Running the pending transaction makes each add land at once, so the stack holds two
            // entries, a then b, before the first back.
            fm.executePendingTransactions();
        }
        // With two entries the first back only pops. With one left, the second finishes the
        // activity instead of popping, as the assertions below require.
        user.onFragmentInteraction(UserActivity.METHOD_BACK, null);
        assertEquals(1, fm.getBackStackEntryCount());
        assertFalse(user.isFinishing());
        user.onFragmentInteraction(UserActivity.METHOD_BACK, null);
        assertTrue(user.isFinishing());
    }
}
