package com.solralix.lingzhuanbao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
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

    static {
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
    public void startServer() {
        AppServer.start();
    }

    /** Runs the main looper until the condition holds, for at most ms of real time. */
    public static boolean waitFor(Callable<Boolean> condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return true;
                }
            } catch (Exception e) {
                // not yet
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Lets the app's clock run on by ms, running what falls due. */
    public static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for a line the server prints after position from; returns the pattern's group 1. */
    public static String printed(final String regex, final int from) {
        final String[] found = new String[1];
        waitFor(() -> {
            Matcher m = Pattern.compile(regex).matcher(CONSOLE.toString("UTF-8").substring(from));
            while (m.find()) {
                found[0] = m.group(1);
            }
            return found[0] != null;
        }, 10000);
        return found[0];
    }

    /** Logs in through LoginActivity as a user does: picture code, SMS code, login. */
    public static LoginActivity login(String mobile) {
        int mark = CONSOLE.size();
        LoginActivity activity = launch(LoginActivity.class, new Intent());
        String picture = printed("stubserver picture code for .*: (\\w+)", mark);
        ((EditText) activity.findViewById(R.id.tel_num_input)).setText(mobile);
        ((EditText) activity.findViewById(R.id.tel_photocode_input)).setText(picture);
        mark = CONSOLE.size();
        activity.findViewById(R.id.tv_get_voice).performClick();
        ((EditText) activity.findViewById(R.id.tel_code_input)).setText(printed("stubserver SMS to " + mobile + ": (\\d+)", mark));
        activity.findViewById(R.id.login).performClick();
        waitFor(() -> {
            advance(500);
            return activity.isFinishing();
        }, 15000);
        return activity;
    }

    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
