package com.renlania.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.renlania.stub.AppServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = new AppServer(0, folder.newFile("world.json"), folder.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void withoutAUrlItFinishesAtOnce() {
        assertTrue(Robolectric.buildActivity(VideoPlayerActivity.class).create().get().isFinishing());
    }

    @Test
    public void playsTheUrlAndItsButtonsRotateAndClose() throws Exception {
        VideoPlayerActivity player = open(server.url() + "/v/clip.mp4");
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(Page.webView(player)).getLastLoadDataWithBaseURL();
        assertEquals(server.url() + "/v/", page.baseUrl);
        assertTrue(page.data.contains("src='" + server.url() + "/v/clip.mp4'"));

        Page.call(player, "Player", "toggleOrientation");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        Page.call(player, "Player", "close");
        assertTrue(player.isFinishing());
    }

    @Test
    public void saveCopiesTheVideoIntoMovies() throws Exception {
        byte[] video = new byte[300_000];
        new Random(7).nextBytes(video);
        new File(folder.getRoot(), "v").mkdir();
        Files.write(new File(folder.getRoot(), "v/clip.mp4").toPath(), video);
        VideoPlayerActivity player = open(server.url() + "/v/clip.mp4");
        ShadowContentResolver gallery = shadowOf(player.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        gallery.registerOutputStream(Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/1"), saved);

        Page.call(player, "Player", "save");
        awaitTold(player, "window.__downloadProgress&&window.__downloadProgress(100,true,\"\")");
        assertArrayEquals(video, saved.toByteArray());
        ContentValues entry = gallery.getInsertStatements().get(0).getContentValues();
        assertTrue(entry.getAsString(MediaStore.Video.Media.DISPLAY_NAME).matches("Maplefield_\\d+\\.mp4"));
        assertEquals("Movies", entry.getAsString(MediaStore.Video.Media.RELATIVE_PATH));
        assertEquals(0, (int) gallery.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.Video.Media.IS_PENDING));
        assertTrue(gallery.getDeletedUris().isEmpty());
    }

    @Test
    public void aMissingVideoIsReportedAndLeavesNoEntry() throws Exception {
        VideoPlayerActivity player = open(server.url() + "/v/missing.mp4");
        Page.call(player, "Player", "save");
        awaitTold(player, "window.__downloadProgress&&window.__downloadProgress(0,false,\"视频下载失败\")");
        ShadowContentResolver gallery = shadowOf(player.getContentResolver());
        assertEquals(gallery.getInsertStatements().size(), gallery.getDeletedUris().size());
    }

    /** Opens the video through MainActivity's page bridge and runs the player it started. */
    private VideoPlayerActivity open(String url) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Page.call(main, "Renlania", "openVideo", url);
        Intent started = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(VideoPlayerActivity.class, started).setup().get();
    }

    private static void awaitTold(VideoPlayerActivity player, String script) {
        long end = System.currentTimeMillis() + 15_000;
        while (!script.equals(Page.told(player))) {
            assertTrue("page was told " + Page.told(player), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
        }
    }
}
