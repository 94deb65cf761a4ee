package com.jalrizo.swisspost.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.ViewModelProvider;

import java.net.URI;
import java.time.Duration;
import java.util.Collections;

import mailservice.MailServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app in Robolectric against the mail service stand-in, at the address the app is
 * pointed at (main.service.url), with one account.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestBase {

    protected static final String EMAIL = "user@mailservice.example";
    protected static final String PASSWORD = "secret";

    protected Application application;
    protected MailServiceStandIn standIn;

    @Before
    public void startStandIn() throws Exception {
        application = RuntimeEnvironment.getApplication();
        // The view model factory keeps the first test's application in a static field.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        int port = URI.create(System.getProperty("main.service.url")).getPort();
        standIn = new MailServiceStandIn(port, Collections.singletonMap(EMAIL, PASSWORD));
    }

    @After
    public void stopStandIn() {
        standIn.stop();
    }

    /** Lets the calls to the stand-in answer and the main looper run what they post. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    protected Intent nextStartedActivity() {
        return shadowOf(application).getNextStartedActivity();
    }
}
