package com.renlania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;

import com.renlania.stub.AppServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
    private static final String USERS = "'users':[{'id':'u1','nickname':'小林','token':'token-lin'},{'id':'u2','nickname':'阿美','token':'token-mei'}]";
    private static final String REQUEST = "'friendRequests':[{'id':'r1','from':'u2','to':'u1'}]";

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("renlania", Context.MODE_PRIVATE);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private File world;
    private AppServer server;
    private ActivityController<MainActivity> main;
    private ServiceController<BackgroundService> service;

    @Before
    public void setUp() throws Exception {
        world = folder.newFile("world.json");
        world(USERS);
        server = new AppServer(0, world, folder.getRoot());
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Page.call(main.get(), "Renlania", "setServer", server.url());
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        server.stop();
    }

    @Test
    public void onCreatePostsTheOngoingNoticeAndDeletesStaleChannels() throws Exception {
        notifications.createNotificationChannel(new NotificationChannel("renlania_messages_v4", "old", NotificationManager.IMPORTANCE_HIGH));
        notifications.createNotificationChannel(new NotificationChannel("other", "other", NotificationManager.IMPORTANCE_HIGH));
        signInAndLeave("token-lin");
        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("renlania_online", ongoing.getChannelId());
        assertEquals("茸邻在线", shadowOf(ongoing).getContentTitle());
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNotNull(notifications.getNotificationChannel("renlania_calls_v4"));
        assertNull(notifications.getNotificationChannel("renlania_messages_v4"));
        assertNotNull(notifications.getNotificationChannel("other"));
    }

    @Test
    public void newerMessageInASeenChatNotifiesInTheBackground() throws Exception {
        String text = "一二三四五六七八九十".repeat(7) + "尾巴";
        prefs.edit().putString("seen_messages", "{'c1':100,'c2':100,'c3':100}".replace('\'', '"')).apply();
        world(USERS + ",'chats':["
                + "{'id':'c0','members':['u1','u2'],'messages':[{'from':'u2','text':'first','at':200}]},"
                + "{'id':'c1','name':'静音群','members':['u1','u2'],'muted':['u1'],'messages':[{'from':'u2','text':'muted','at':200}]},"
                + "{'id':'c2','members':['u1','u2'],'messages':[{'from':'u1','text':'mine','at':200}]},"
                + "{'id':'c3','members':['u1','u2'],'messages':[{'from':'u2','text':'" + text + "','at':200}]}]");
        signInAndLeave("token-lin");
        await(() -> messages().size() == 2);
        // c0 is a chat begun after the first run, so its first message is new too.
        assertTrue(shown().contains("阿美: first"));
        Notification notice = messages().get(shown().indexOf("阿美: " + text.substring(0, 60) + "…"));
        assertEquals("renlania_messages_v5", notice.getChannelId());
        assertEquals(Notification.PRIORITY_MAX, notice.priority);
        JSONObject seen = new JSONObject(prefs.getString("seen_messages", "{}"));
        assertEquals(200, seen.getLong("c0"));
        assertEquals(200, seen.getLong("c1"));

        // A new service reads the seen map back: c0 stays quiet, c3's next message notifies.
        service.destroy();
        world(USERS + ",'chats':["
                + "{'id':'c0','members':['u1','u2'],'messages':[{'from':'u2','text':'first','at':200}]},"
                + "{'id':'c3','members':['u1','u2'],'messages':[{'from':'u2','text':'again','at':300}]}]");
        service = Robolectric.buildService(BackgroundService.class).create();
        await(() -> messages().size() == 3);
        sleep(500);
        assertEquals(3, messages().size());
        assertTrue(shown().contains("阿美: again"));
    }

    @Test
    public void theFirstRunRecordsExistingChatsQuietly() throws Exception {
        world(USERS + ",'chats':[{'id':'c1','members':['u1','u2'],'messages':[{'from':'u2','text':'old','at':100}]}]");
        signInAndLeave("token-lin");
        await(() -> prefs.getString("seen_messages", "").contains("100"));
        assertTrue(messages().isEmpty());
    }

    @Test
    public void noMessageNoticeWhileTheAppIsInFront() throws Exception {
        prefs.edit().putString("seen_messages", "{\"c3\":100}").apply();
        world(USERS + ",'chats':[{'id':'c3','members':['u1','u2'],'messages':[{'from':'u2','text':'hi','at':200}]}]");
        Page.call(main.get(), "Renlania", "setToken", "token-lin");
        runStartedService();
        await(() -> prefs.getString("seen_messages", "").contains("200"));
        assertTrue(messages().isEmpty());
    }

    @Test
    public void soundOffUsesAQuietChannelAndBannerOffDefaultPriority() throws Exception {
        Page.call(main.get(), "Renlania", "setNotifySound", false);
        Page.call(main.get(), "Renlania", "setNotifyBanner", false);
        world(USERS + "," + REQUEST);
        signInAndLeave("token-lin");
        await(() -> messages().size() == 1);
        NotificationChannel vibrating = notifications.getNotificationChannel(messages().get(0).getChannelId());
        assertNull(vibrating.getSound());
        assertTrue(vibrating.shouldVibrate());
        assertEquals(Notification.PRIORITY_DEFAULT, messages().get(0).priority);

        Page.call(main.get(), "Renlania", "setNotifyVibrate", false);
        world(USERS + "," + REQUEST.replace("]", ",{'id':'r2','from':'u2','to':'u1'}]"));
        await(() -> messages().size() == 2);
        assertTrue(messages().stream().anyMatch(notice -> notice.getChannelId().equals("renlania_messages_silent_v5")));
    }

    @Test
    public void friendRequestAndGroupInviteNotifyOnceEach() throws Exception {
        String chats = ",'chats':[{'id':'g1','name':'家人群','members':['u2']}]";
        world(USERS + chats + "," + REQUEST + ",'groupInvites':[{'chat':'g1','inviter':'u2','to':'u1','at':1700}]");
        signInAndLeave("token-lin");
        await(() -> messages().size() == 2);
        assertTrue(shown().contains("新的好友申请: 阿美 请求添加你为好友"));
        assertTrue(shown().contains("群聊邀请: 阿美 邀请你加入「家人群」"));

        // Created anew, the service remembers both; only a later invite to the same group is new.
        service.destroy();
        world(USERS + chats + "," + REQUEST + ",'groupInvites':[{'chat':'g1','inviter':'u2','to':'u1','at':1700},"
                + "{'chat':'g1','inviter':'u2','to':'u1','at':1800}]");
        service = Robolectric.buildService(BackgroundService.class).create();
        await(() -> messages().size() == 3);
        sleep(500);
        assertEquals(3, messages().size());
        assertEquals(2, shown().stream().filter(line -> line.startsWith("群聊邀请")).count());
    }

    @Test
    public void ringingCallToThisUserRingsUntilItStops() throws Exception {
        world(USERS + ",'calls':[{'id':'k1','from':'u2','to':'u1','media':'video','status':'ringing'}]");
        signInAndLeave("token-lin");
        await(() -> notifications.getActiveNotifications().length > 0 && call() != null);
        Notification call = call();
        assertEquals("renlania_calls_v4", call.getChannelId());
        assertEquals("阿美", shadowOf(call).getContentTitle());
        assertEquals("视频通话邀请你接听", shadowOf(call).getContentText());
        assertNotNull(call.fullScreenIntent);
        Intent open = shadowOf(call.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("k1", open.getStringExtra("incoming_call"));
        await(() -> shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        world(USERS + ",'calls':[{'id':'k1','from':'u2','to':'u1','media':'video','status':'ended'}]");
        await(() -> call() == null);
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void callFromThisUserDoesNotRingHere() throws Exception {
        world(USERS + "," + REQUEST + ",'calls':[{'id':'k2','from':'u1','to':'u2','media':'audio','status':'ringing'}]");
        signInAndLeave("token-lin");
        await(() -> messages().size() == 1);
        assertNull(call());
    }

    @Test
    public void withoutATokenTheServiceStopsItself() {
        service = Robolectric.buildService(BackgroundService.class).create();
        await(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aRefusedRoundFailsAndTheServiceGoesOn() throws Exception {
        world(USERS + "," + REQUEST);
        signInAndLeave("token-new");
        sleep(1500);
        assertTrue(messages().isEmpty());
        world(USERS.replace("token-lin", "token-new") + "," + REQUEST);
        await(() -> messages().size() == 1);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void keepAliveAlarmRestartsTheServiceOnlyWithAToken() throws Exception {
        signInAndLeave("token-lin");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= SystemClock.elapsedRealtime() + 110_000L);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        prefs.edit().remove("token").apply();
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Signs in through the page as it does after login, goes Home and runs the service that was asked for. */
    private void signInAndLeave(String token) throws Exception {
        Page.call(main.get(), "Renlania", "setToken", token);
        main.pause().stop();
        runStartedService();
    }

    private void runStartedService() {
        Intent start = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(BackgroundService.class, start).create().startCommand(0, 1);
    }

    private void world(String json) throws Exception {
        Files.write(world.toPath(), ("{" + json + "}").replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    /** Message, friend-request and group-invite notices. */
    private List<Notification> messages() {
        List<Notification> out = new ArrayList<>();
        for (Notification notice : shadowOf(notifications).getAllNotifications()) {
            if (notice.getChannelId().startsWith("renlania_messages")) out.add(notice);
        }
        return out;
    }

    /** The message notices as "title: text". */
    private List<String> shown() {
        List<String> out = new ArrayList<>();
        for (Notification notice : messages()) out.add(shadowOf(notice).getContentTitle() + ": " + shadowOf(notice).getContentText());
        return out;
    }

    private Notification call() {
        return shadowOf(notifications).getNotification(9002);
    }

    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            sleep(50);
        }
    }

    private static void sleep(long millis) {
        try { Thread.sleep(millis); } catch (InterruptedException ignored) { }
    }
}
