package com.dalrilix.pretz;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.dalrilix.pretz.activities.LoginActivity;
import com.dalrilix.pretz.activities.SplashActivity;
import com.facebook.soloader.SoLoader;

import backend.BackendServer;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: one backend stand-in for the whole run, with the app's settings pointed at it.
 */
public class Backend {
    public static final BackendServer server;

    static {
        try {
            server = BackendServer.start(0, "stubs/backend.txt");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("pretz.api", server.url());
        System.setProperty("pretz.update", server.url());
        System.setProperty("pretz.upload", server.url() + "/upload");
        SoLoader.setInTestMode();
    }

    /** Runs the main looper until the condition holds, while the server answers on its threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Logs in through LoginActivity, then restores the login as SplashActivity does. */
    public static void login(String mobile, String password) {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.mobile_text_edit)).setText(mobile);
        ((EditText) login.findViewById(R.id.password_text_edit)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        waitFor(login::isFinishing);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isFirst", false).commit();
        Robolectric.buildActivity(SplashActivity.class).create();
    }

    public static <T extends Activity> T started(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }
}
