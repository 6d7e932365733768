package com.renlania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launchedItIsInFrontUntilPaused() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(MainActivity.isAppForeground());
        assertEquals("https://renlania.example.com", shadowOf(Page.webView(main.get())).getLastLoadedUrl());
        main.pause();
        assertFalse(MainActivity.isAppForeground());
    }

    @Test
    public void tokenFromThePageStartsTheServiceAndAnEmptyOneStopsIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(app).getNextStartedService());
        Page.call(main, "Renlania", "setToken", "token-lin");
        assertEquals("token-lin", app.getSharedPreferences("renlania", Context.MODE_PRIVATE).getString("token", ""));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), start.getComponent().getClassName());
        assertNull(start.getAction());

        Page.call(main, "Renlania", "setToken", "");
        assertFalse(app.getSharedPreferences("renlania", Context.MODE_PRIVATE).contains("token"));
        assertEquals("stop", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void storedTokenStartsTheServiceOnLaunchAndTheCustomServerIsLoaded() throws Exception {
        app.getSharedPreferences("renlania", Context.MODE_PRIVATE).edit().putString("token", "token-lin").apply();
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Page.call(first, "Renlania", "setServer", "http://127.0.0.1:9/app//");
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("http://127.0.0.1:9/app", shadowOf(Page.webView(second)).getLastLoadedUrl());
    }

    @Test
    public void incomingCallReachesThePage() {
        Intent call = new Intent(app, MainActivity.class).putExtra("incoming_call", "call-1");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, call).setup();
        assertNull(Page.told(main.get()));
        shadowOf(Page.webView(main.get())).getWebViewClient().onPageFinished(Page.webView(main.get()), "");
        assertEquals("window.__incomingCall&&window.__incomingCall(\"call-1\")", Page.told(main.get()));

        main.newIntent(new Intent(app, MainActivity.class).putExtra("incoming_call", "call-2"));
        assertEquals("window.__incomingCall&&window.__incomingCall(\"call-2\")", Page.told(main.get()));
    }
}
