package com.dalrilix.pretz;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrilix.pretz.activities.LoginActivity;
import com.dalrilix.pretz.activities.SplashActivity;
import com.facebook.soloader.SoLoader;

import backend.BackendServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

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

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static String nextStarted(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    /** Runs the main looper, moving its clock on, until the condition holds, while the server answers on its threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (System.nanoTime() < end) {
            // Step by step: a scroller re-posts itself until the clock moves, which idle() never ends.
            for (int i = 0; i < 200 && !looper.isIdle(); i++) looper.runOneTask();
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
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
        shadowOf(Robolectric.buildActivity(SplashActivity.class).create().get()).clearNextStartedActivities();
    }

    /** Clicks the text view under root that shows exactly this text. */
    public static void clickText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) clickText(((ViewGroup) root).getChildAt(i), text);
        }
    }

    public static void clickInLatestDialog(String text) {
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /**
     * Takes every window of the test down. Countdown threads of the app tick on for a minute and set
     * texts; on views without a window that draws nothing in the next test.
     */
    public static void closeWindows() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (View root : new ArrayList<>(windows.getWindowViews())) windows.removeView(root, true);
    }

    public static <T extends Activity> T started(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }
}
