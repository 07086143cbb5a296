package com.solralix.lingzhuanbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

/** J1: the launcher leads through the splash to HomeActivity showing its home tab. */
public class StartTest extends AppTestBase {

    @Test
    public void launcherLeadsToHomeTab() throws Exception {
        launch(QuitActivity.class, new Intent(Intent.ACTION_MAIN));
        Intent splash = nextStarted();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        launch(SplashActivity.class, splash);
        final Intent[] home = new Intent[1];
        assertTrue(waitFor(() -> {
            advance(500);
            return (home[0] = nextStarted()) != null;
        }, 10000));
        assertEquals(HomeActivity.class.getName(), home[0].getComponent().getClassName());
        HomeActivity activity = launch(HomeActivity.class, home[0]);
        View page = activity.getSupportFragmentManager().findFragmentByTag(HomeActivity.HOME_FRAGMENT).getView();
        assertNotNull(page);
        assertTrue(page.isShown());
    }
}
