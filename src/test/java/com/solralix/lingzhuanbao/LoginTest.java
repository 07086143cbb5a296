package com.solralix.lingzhuanbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J3: log in through LoginActivity. */
public class LoginTest extends AppTestBase {

    @Test
    public void loginStoresTheUser() {
        login("13800000001");
        assertEquals(1, MoneyTreeApplication.user.isLogin);
        assertTrue(MoneyTreeApplication.user.getUid().length() > 0);
    }
}
