/*
 * Base for the app tests. It starts the stubserver AppServer before each test and provides helpers
 * that drive the main looper and the shadow clock, wait on conditions, read what the server
 * prints, log in through the real login screen and launch activities. System.out is teed into
 * CONSOLE once per JVM, so tests find SMS and picture codes by searching from a byte offset taken
 * before the action that prints them. Waits poll in real time while moving the app clock, because
 * replies come from background threads.
 */
package com.solralix.lingzhuanbao;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.AppServer;

/**
 * Runs the app under Robolectric against the stand-in server of stubs/stubserver, started once in
 * this JVM. Replies arrive on other threads and reach the main looper, which the waits run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** What this JVM prints, the stand-in server's SMS gateway and picture codes among it. */
    static final ByteArrayOutputStream CONSOLE = new ByteArrayOutputStream();

    /** The line the stand-in server prints for a picture code; group 1 is the code. */
    static final String PICTURE = "stubserver picture code for .*: (\\w+)";

    static {
        // Overriding write sends each chunk to CONSOLE through super and also to the original
        // stdout, so output stays visible while it is captured.
        final PrintStream original = System.out;
        System.setOut(new PrintStream(CONSOLE, true) {
            @Override
            public void write(byte[] b, int off, int len) {
                super.write(b, off, len);
                original.write(b, off, len);
            }
        });
    }

    @Before
    public void startServer() throws Exception {
        AppServer.start();
        // SharePreferenceUtils keeps the preferences of the first test's Application in statics.
        for (java.lang.reflect.Field field : SharePreferenceUtils.class.getFields()) {
            // Clears every public static SharedPreferences field, so no login or setting carries
            // over from one test into the next.
            if (field.getType() == android.content.SharedPreferences.class) {
                ((android.content.SharedPreferences) field.get(null)).edit().clear().commit();
            }
        }
    }

    /**
     * Runs the main looper until the condition holds, for at most about ms of real time (the
     * sandbox's System clock is the app's, so the wait counts its own sleeps).
     */
    public static boolean waitFor(Callable<Boolean> condition, long ms) {
        // Each pass runs the due main-looper tasks before checking, and an exception from the
        // condition counts as not yet. waited grows by 30 per sleep, so ms = 10000 allows about
        // 335 checks; an interrupt returns false.
        for (long waited = 0; ; waited += 30) {
            runDue();
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return true;
                }
            } catch (Exception e) {
                // not yet
            }
            if (waited > ms) {
                return false;
            }
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /**
     * Runs the tasks that are due, the clock moving 1 ms a task as on a device, so that a task
     * that posts itself again until time has passed (a Scroller's) comes to an end.
     */
    public static void runDue() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The cap of 100000 tasks bounds a looper that keeps posting and never goes idle.
        for (int i = 0; i < 100000 && !looper.isIdle(); i++) {
            looper.runOneTask();
            ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        }
    }

    /** Lets the app's clock run on by ms, running what falls due. */
    public static void advance(long ms) {
        // Steps in 16 ms frames with a shorter last one, so advance(40) moves 16, 16, then 8 ms,
        // running due tasks after each step.
        for (long t = 0; t < ms; t += 16) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(Math.min(16, ms - t)));
            runDue();
        }
    }

    /** Waits for a list's footer to slide away, when the list listens for its end again. */
    public static void hidden(View foot) {
        // Fails the test if the footer is still visible after about 5 s of polling, with each poll
        // moving the app clock 20 ms.
        assertTrue(waitFor(() -> {
            advance(20);
            return foot.getVisibility() == View.GONE;
        }, 5000));
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for a line the server prints after byte from (a CONSOLE.size()); returns the pattern's group 1. */
    public static String printed(final String regex, final int from) {
        // A one-element array lets the lambda hand its match out. Each poll scans CONSOLE from
        // byte from and keeps the last match, so a later code wins over an earlier one. The result
        // is null if nothing matches within about 10 s.
        final String[] found = new String[1];
        waitFor(() -> {
            byte[] printed = CONSOLE.toByteArray();
            Matcher m = Pattern.compile(regex).matcher(new String(printed, from, printed.length - from, "UTF-8"));
            while (m.find()) {
                found[0] = m.group(1);
            }
            return found[0] != null;
        }, 10000);
        return found[0];
    }

    /** Logs in through LoginActivity as a user does: picture code, SMS code, login. */
    public static LoginActivity login(String mobile) {
        // The offset is taken before the login screen launches, so the picture code that opening
        // it leads to lies after mark.
        int mark = CONSOLE.size();
        return login(launch(LoginActivity.class, new Intent()), mobile, mark);
    }

    /** Fills the open LoginActivity, whose picture code the server printed after mark. */
    public static LoginActivity login(final LoginActivity activity, String mobile, int mark) {
        String picture = printed(PICTURE, mark);
        ((EditText) activity.findViewById(R.id.tel_num_input)).setText(mobile);
        ((EditText) activity.findViewById(R.id.tel_photocode_input)).setText(picture);
        // A fresh offset before requesting the code makes printed wait for this SMS, not an
        // earlier one sent to the same number.
        mark = CONSOLE.size();
        activity.findViewById(R.id.tv_get_voice).performClick();
        ((EditText) activity.findViewById(R.id.tel_code_input)).setText(printed("stubserver SMS to " + mobile + ": (\\d+)", mark));
        // A finishing activity marks a completed login; each poll moves the clock 500 ms, for up
        // to about 15 s.
        activity.findViewById(R.id.login).performClick();
        waitFor(() -> {
            advance(500);
            return activity.isFinishing();
        }, 15000);
        return activity;
    }

    /** Sends a request the app makes to the stand-in server as the logged-in user; returns the reply. */
    public static String call(String path, String query) throws Exception {
        // The query is appended after uid, token and '&', so pass it without a leading '&'.
        return read("https://api.app.example" + path + "?uid=" + MoneyTreeApplication.user.getUid()
                + "&token=" + MoneyTreeApplication.user.getToken() + "&" + query);
    }

    /** Reads what the stand-in server answers at url. */
    public static String read(String url) throws Exception {
        // Reads the whole reply as UTF-8; try-with-resources closes the stream even when reading
        // fails.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    public static Intent nextStarted() {
        // Pops the next intent recorded by Robolectric's application shadow, or null when none is
        // left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The intent a button of the home tab starts. */
    public static Intent fromHome(int button) {
        HomeActivity home = launch(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        // Drains the intents left by launching home, so the intent returned is the one the tap
        // started.
        while (nextStarted() != null) {
        }
        home.findViewById(button).performClick();
        return nextStarted();
    }

    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The message of the latest AlertDialog. */
    public static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Looks up a home fragment by its fragment-manager tag, giving null when none was added under
     * it.
     */
    public static Fragment page(HomeActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
