/*
 * The start: runs the app on this machine with Robolectric as its host and the server stand-in
 * (com.renlania.stub.AppServer) on 127.0.0.1, doing what the launcher, the page and the system do
 * and no more. Run it with `mvn test -Dtest=AppRun`; -Dport, -Dworld, -Dmedia, -Dtoken, -Dseconds
 * and -Dvideo change its defaults. The name keeps it out of a plain `mvn test`.
 */
package com.renlania.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.renlania.stub.AppServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        File world = new File(System.getProperty("world", "stubs/world.json"));
        File media = new File(System.getProperty("media", "stubs/media"));
        AppServer server = new AppServer(Integer.getInteger("port", 8787), world, media);
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60);
        System.out.println("server stand-in at " + server.url() + ", world " + world + ", media " + media);
        try {
            Application app = RuntimeEnvironment.getApplication();
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            String firstToken = new JSONObject(new String(Files.readAllBytes(world.toPath()), StandardCharsets.UTF_8))
                    .getJSONArray("users").getJSONObject(0).getString("token");
            Page.call(main.get(), "Renlania", "setServer", server.url());
            Page.call(main.get(), "Renlania", "setToken", System.getProperty("token", firstToken));
            String video = System.getProperty("video");
            if (video != null) playAndSave(app, main.get(), video, end);

            // Home: the app goes to the background and the system runs the service it asked for.
            main.pause().stop();
            Intent start = shadowOf(app).getNextStartedService();
            ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class, start).create().startCommand(0, 1);
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            Set<Notification> printed = Collections.newSetFromMap(new IdentityHashMap<>());
            while (System.currentTimeMillis() < end) {
                List<Notification> posted = new ArrayList<>(shadowOf(manager).getAllNotifications());
                posted.add(0, shadowOf(service.get()).getLastForegroundNotification());
                for (Notification notice : posted) {
                    if (printed.add(notice)) {
                        System.out.println("notification [" + notice.getChannelId() + "] "
                                + shadowOf(notice).getContentTitle() + ": " + shadowOf(notice).getContentText());
                    }
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(200);
            }
            service.destroy();
        } finally {
            server.stop();
        }
    }

    /**
     * Opens the video as the page does, presses the player's save button and prints what its page
     * is told. The device's gallery is a folder here: target/gallery.
     */
    private static void playAndSave(Application app, MainActivity main, String video, long end) throws Exception {
        Page.call(main, "Renlania", "openVideo", video);
        Intent started = shadowOf(app).getNextStartedActivity();
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, started).setup().get();
        File gallery = new File("target/gallery");
        gallery.mkdirs();
        File saved = new File(gallery, "video-" + System.currentTimeMillis() + ".mp4");
        shadowOf(player.getContentResolver()).registerOutputStreamSupplier(
                Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/1"), () -> {
                    try { return new FileOutputStream(saved); } catch (Exception error) { return null; }
                });
        Page.call(player, "Player", "save");
        String told = null;
        while (System.currentTimeMillis() < end && (told == null || !told.matches(".*\\((100,true|0,false,\"[^\"]+)\".*"))) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!Objects.equals(told, Page.told(player))) {
                told = Page.told(player);
                System.out.println("player page told: " + told);
            }
            Thread.sleep(20);
        }
        if (saved.isFile()) System.out.println("saved " + saved.length() + " bytes to " + saved);
        player.finish();
    }
}
