package com.dalrilix.pretz;

import static org.robolectric.Shadows.shadowOf;

import com.dalrilix.pretz.activities.SplashActivity;
import com.facebook.soloader.SoLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, against the server that the pretz.api, pretz.update and
 * pretz.upload settings name, and prints the screen SplashActivity leads to. Not one of the tests:
 * run it as the README shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        SoLoader.setInTestMode();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        System.out.println("Reached " + shadowOf(splash).getNextStartedActivity().getComponent().getShortClassName());
    }
}
