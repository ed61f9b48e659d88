/*
 * Checks that a licence request made through LicenseApi ends in onFailed, carrying the refusal
 * text of the LocalServer, and never in onSucceeded. A fresh server is started before each test
 * and stopped after it.
 */
package com.ix.sdk.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import bramevio.trueme.Phone;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LicenseApiTest {
    private LocalServer server;

    @Before
    public void pointTheAppAtTheStandIn() {
        server = Phone.serve();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theKeyServerLicenceIsRefused() throws Exception {
        LicenseApi api = new LicenseApi();
        // The key-server proxy names the licence host; the server setting sends the call to the stand-in.
        api.setServerUrl("https://api.license-host.example/api/");
        final AtomicReference<String> failure = new AtomicReference<>();
        // A one-element array, because the anonymous callback can only touch effectively final
        // locals; the failure text uses an AtomicReference for the same reason.
        final boolean[] succeeded = {false};
        api.getLicenseData("licence-token", "user@example.com", new LicenseApi.LicenseCallback() {
            @Override
            public void onSucceeded(Object data) {
                succeeded[0] = true;
            }

            @Override
            public void onFailed(String error) {
                // A null error becomes an empty string, so the wait loop still ends and the
                // assertion fails on the text instead of on a null.
                failure.set(error == null ? "" : error);
            }
        });
        // Waits at most 400 rounds of about 10 ms each. Every round runs the main looper's queued
        // tasks, so callbacks posted to the main thread are delivered.
        for (int i = 0; i < 400 && failure.get() == null && !succeeded[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(false, succeeded[0]);
        // The failure text doubles as the assertion message, so a wrong refusal shows what came
        // back.
        assertTrue(failure.get(), failure.get().contains("no licence is issued here"));
    }
}
