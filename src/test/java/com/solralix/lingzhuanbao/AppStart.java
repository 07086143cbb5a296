/*
 * Walks the app's screens starting from the launcher intent. Each pass builds the activity the
 * intent names, lets the clock and looper run, saves a PNG of it, then waits for the next activity
 * it starts. Reaching LoginActivity ends the walk after logging in with codes read from CONSOLE
 * and, if the home screen was seen, saving that screen again. shots numbers the files in order and
 * caps the walk at ten screens.
 */
package com.solralix.lingzhuanbao;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README), not a test: runs the app from its launcher with Robolectric as its
 * host and the stand-in server, follows each screen the app opens, logs in on the login screen
 * with the codes the server printed, and writes a PNG of each screen shown to target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    private int shots;

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(BuildConfig.APPLICATION_ID, QuitActivity.class.getName());
        Activity home = null;
        // Old screenshots are deleted first, so the directory holds only this run's numbered
        // files.
        File[] old = new File("target/screens").listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        // The picture code is printed once the login screen asks for it, later than this offset,
        // so login searches CONSOLE only from here.
        int mark = CONSOLE.size();
        while (intent != null && shots < 10) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            settle(1500);
            if (activity instanceof HomeActivity) {
                home = activity;
            }
            // Finishing activities and empty content views are skipped, so only screens actually
            // shown are saved.
            if (!activity.isFinishing() && ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 0) {
                save(activity);
            }
            if (activity instanceof LoginActivity) {
                login((LoginActivity) activity, "13800138000", mark);
                if (home != null) {
                    settle(3000);
                    save(home);
                }
                return;
            }
            intent = null;
            // Polls up to 40 times, 250 ms each, which is about 10 s of app time, for the next
            // started activity; finding none ends the walk.
            for (int i = 0; i < 40 && intent == null; i++) {
                settle(250);
                intent = nextStarted();
            }
        }
    }

    private static void settle(final long ms) {
        final long end = System.currentTimeMillis() + ms;
        // Moves the app clock 100 ms per check until ms of real time have passed; the extra second
        // keeps waitFor from giving up first.
        waitFor(() -> {
            advance(100);
            return System.currentTimeMillis() > end;
        }, ms + 1000);
    }

    private void save(Activity activity) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // The pre-increment numbers files from 1 in the order they are saved, followed by the
        // activity's simple name.
        File file = new File(dir, (++shots) + "-" + activity.getClass().getSimpleName() + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen: " + file);
    }
}
