/*
 * Keeps a foreground service alive that polls the server about every 4.5 seconds and turns new
 * server state into system notifications. onCreate creates the notification channels, posts the
 * ongoing notice, takes wake and Wi‑Fi locks, arms the restart alarm, loads the persisted
 * seen-maps and then starts one worker thread. That thread runs loop, which calls poll. poll
 * resolves the base URL and the user's own id, then checks calls, chats, friend requests and group
 * invites in that order, each through getJson with the stored bearer token. The loop ends when
 * onDestroy clears running or interrupts the thread.
 */
package com.renlania.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackgroundService extends Service {
    private static final String TAG = "RenlaNiaBackground";
    private static final String PREFS = "renlania";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_SERVER = "server_url";
    /**
     * Each of these preference keys holds a JSON object serialized as a string; onCreate parses it
     * back and the poll methods rewrite it whenever they add entries.
     */
    private static final String KEY_SEEN = "seen_messages";
    private static final String KEY_SEEN_REQUESTS = "seen_friend_requests";
    private static final String KEY_SEEN_GROUP_INVITES = "seen_group_invites";

    /**
     * createChannels deletes every other channel whose lowercased id starts with "renlania", so
     * any id not in this list is removed on the next onCreate.
     */
    private static final String CHANNEL_ONGOING = "renlania_online";
    private static final String CHANNEL_MESSAGES = "renlania_messages_v5";
    private static final String CHANNEL_MESSAGES_SILENT = "renlania_messages_silent_v5";
    private static final String CHANNEL_MESSAGES_VIBRATE = "renlania_messages_vibrate_v5";
    private static final String CHANNEL_CALLS = "renlania_calls_v4";
    /**
     * Added to each message notification id so that two notifications posted in the same
     * millisecond still get different ids.
     */
    private int messageSequence = 0;
    private static final int NOTIF_ONGOING = 9001;
    private static final int NOTIF_CALL = 9002;

    /**
     * Volatile because onDestroy writes it on the main thread while the worker thread reads it in
     * loop.
     */
    private volatile boolean running = true;
    private Thread worker;
    /**
     * Id of the call whose ringtone is playing, or empty when none is; pollCalls compares against
     * it so that a call still ringing on the next poll does not restart the ringtone.
     */
    private String ringingCallId = "";
    /**
     * Filled once from /api/me. While it is empty, pollCalls cannot tell the caller from the
     * callee.
     */
    private String selfId = "";
    /**
     * Chat id to the "at" timestamp of the last message already handled; entries are only added or
     * raised, never removed.
     */
    private JSONObject seen = new JSONObject();
    private JSONObject seenRequests = new JSONObject();
    /**
     * Keys have the form chatId@at, so a later invite to the same group counts as new.
     */
    private JSONObject seenGroupInvites = new JSONObject();
    private SharedPreferences prefs;
    private Ringtone ringtone;
    private SSLContext sslContext;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Channels must exist before startForeground posts on CHANNEL_ONGOING on API 26+.
        createChannels();
        try {
            // A failure is only logged; the service keeps running without foreground status.
            startForeground(NOTIF_ONGOING, ongoingNotification());
        } catch (Exception error) {
            Log.w(TAG, "startForeground failed", error);
        }

        try {
            PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            if (power != null) {
                wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "renlania:background");
                // Not reference counted, so the single release in onDestroy frees the lock however
                // often acquire ran. It is acquired with no timeout and is held until onDestroy.
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        } catch (Exception error) { Log.w(TAG, "wake lock failed", error); }

        try {
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wifi != null) {
                wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "renlania:wifi");
                wifiLock.setReferenceCounted(false);
                wifiLock.acquire();
            }
        } catch (Exception error) { Log.w(TAG, "wifi lock failed", error); }

        scheduleKeepAlive();

        try {
            // A missing or malformed value yields an empty map. While the key is missing, pollChats
            // records every chat silently on its first pass instead of notifying.
            seen = new JSONObject(prefs.getString(KEY_SEEN, "{}"));
        } catch (Exception ignored) {
            seen = new JSONObject();
        }
        try { seenRequests = new JSONObject(prefs.getString(KEY_SEEN_REQUESTS, "{}")); } catch (Exception ignored) { seenRequests = new JSONObject(); }
        try { seenGroupInvites = new JSONObject(prefs.getString(KEY_SEEN_GROUP_INVITES, "{}")); } catch (Exception ignored) { seenGroupInvites = new JSONObject(); }

        try {
            // Null managers make init use the platform's default key and trust managers. If this
            // throws, sslContext stays null and getJson keeps each connection's default socket
            // factory.
            sslContext = SSLContext.getInstance("TLS");
            // 使用系统默认的证书校验。
            sslContext.init(null, null, new SecureRandom());
        } catch (Exception error) { Log.w(TAG, "ssl init failed", error); }

        worker = new Thread(new Runnable() {
            @Override public void run() { loop(); }
        }, "renlania-background");
        worker.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A "stop" action ends the service without a restart request. Any other start re-arms the
        // alarm and asks the system to recreate the service if it is killed.
        if (intent != null && "stop".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        scheduleKeepAlive();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // Clearing running ends loop after the current poll, and the interrupt cuts short a
        // pending sleep.
        running = false;
        stopIncoming();
        if (worker != null) worker.interrupt();
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception ignored) { }
        try { if (wifiLock != null && wifiLock.isHeld()) wifiLock.release(); } catch (Exception ignored) { }
        super.onDestroy();
    }

    private void scheduleKeepAlive() {
        try {
            AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
            if (alarms == null) return;
            // The same request code and target each time means FLAG_UPDATE_CURRENT replaces the
            // earlier alarm instead of adding one. The alarm fires KeepAliveReceiver, which starts
            // the service again, and onStartCommand re-arms it, so alarms keep coming every two
            // minutes while the service is alive.
            PendingIntent pending = PendingIntent.getBroadcast(this, 7, new Intent(this, KeepAliveReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            long first = SystemClock.elapsedRealtime() + 120_000L;
            // Exact alarms can throw when the app may not schedule them; the inexact variant is
            // used then.
            try { alarms.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, first, pending); }
            catch (Exception ignored) { alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, first, pending); }
        } catch (Exception error) { Log.w(TAG, "keepalive schedule failed", error); }
    }

    private void loop() {
        while (running) {
            try {
                // A failing round is only logged. The loop sleeps a fixed 4500 ms after each
                // round, so the period is 4.5 s plus the time the requests take.
                poll();
            } catch (Exception error) {
                Log.w(TAG, "poll failed", error);
            }
            try {
                Thread.sleep(4500);
            } catch (InterruptedException interrupted) {
                break;
            }
        }
    }

    private void poll() throws Exception {
        String token = prefs.getString(KEY_TOKEN, "");
        // Without a token the service stops itself; KeepAliveReceiver makes the same check, so the
        // alarm will not bring it back.
        if (token == null || token.trim().isEmpty()) {
            stopIncoming();
            stopSelf();
            return;
        }
        String base = serverBase(this, prefs);

        // If the response has no user object, selfId stays empty and the lookup is retried on the
        // next round.
        if (selfId == null || selfId.isEmpty()) {
            JSONObject me = getJson(base + "/api/me", token).optJSONObject("user");
            if (me != null) selfId = me.optString("id", "");
        }
        // Sampled once so that all four checks in this round agree. An exception in any check
        // propagates to loop and skips the checks after it until the next round.
        boolean foreground = MainActivity.isAppForeground();
        pollCalls(base, token, foreground);
        pollChats(base, token, foreground);
        pollFriendRequests(base, token, foreground);
        pollGroupInvites(base, token, foreground);
    }

    /**
     * The custom server when one is set, else R.string.server_url, without trailing slashes.
     * MainActivity loads its page from the same address.
     */
    static String serverBase(Context context, SharedPreferences prefs) {
        String fallback = context.getString(R.string.server_url);
        String server = prefs.getBoolean("server_url_custom", false) ? prefs.getString(KEY_SERVER, fallback) : fallback;
        if (server == null || server.trim().isEmpty()) server = fallback;
        String base = server.trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base;
    }

    private void pollCalls(String base, String token, boolean foreground) throws Exception {
        JSONObject response = getJson(base + "/api/calls/active", token);
        JSONObject call = response.optJSONObject("call");
        boolean ringing = call != null && "ringing".equals(call.optString("status"));
        if (ringing) {
            // When the callee's id differs from selfId, this device belongs to the caller and does
            // not ring. While selfId is empty the check is skipped.
            JSONObject to = call.optJSONObject("to");
            // Avoid double-ringing on the caller side.
            if (to != null && !selfId.isEmpty() && !selfId.equals(to.optString("id"))) ringing = false;
        }
        // 只在后台时发出系统来电提醒。
        if (!ringing || foreground) {
            // Any non-ringing or foreground state clears ringingCallId. If the app goes back to
            // the background while the same call still rings, it rings again.
            stopIncoming();
            return;
        }
        String id = call.optString("id", "");
        if (id.equals(ringingCallId)) return;
        ringingCallId = id;
        JSONObject from = call.optJSONObject("from");
        String name = from == null ? "好友" : from.optString("nickname", "好友");
        // Only "video" selects the video label; a missing or any other value counts as a voice
        // call.
        String media = "video".equals(call.optString("media", "audio")) ? "视频通话" : "语音通话";
        startIncoming(id, name, media);
    }

    private void pollChats(String base, String token, boolean foreground) throws Exception {
        JSONArray chats = getJson(base + "/api/chats", token).optJSONArray("chats");
        if (chats == null) return;
        boolean first = !prefs.contains(KEY_SEEN);
        boolean changed = first;
        for (int index = 0; index < chats.length(); index++) {
            JSONObject chat = chats.optJSONObject(index);
            if (chat == null) continue;
            JSONObject last = chat.optJSONObject("lastMessage");
            if (last == null) continue;
            String id = chat.optString("id", "");
            boolean muted = chat.optBoolean("muted", false);
            long at = last.optLong("at", 0);
            long old = seen.optLong(id, 0);
            // On the first run (no stored map yet) each chat is recorded without a notification, so
            // existing history does not alert; later, a chat not seen before notifies as new.
            if (old == 0 && first) {
                seen.put(id, at);
                changed = true;
                continue;
            }
            // Only a strictly newer timestamp counts. seen advances even when the app is in the
            // foreground, the chat is muted or the message is the user's own, so those messages
            // never notify later.
            if (at > old) {
                seen.put(id, at);
                changed = true;
                if (!foreground && !muted && !last.optBoolean("mine", false)) {
                    String sender = chat.optString("title", "茸邻");
                    String text = last.optString("text", "新消息");
                    // Longer texts are cut to 60 UTF-16 units plus an ellipsis; for example, a
                    // 75-character text shows its first 60 characters and "…".
                    if (text.length() > 60) text = text.substring(0, 60) + "…";
                    notifyMessage(id, sender, text);
                }
            }
        }
        // Writes to preferences on the first run and when an entry changed, not on every round.
        if (changed) prefs.edit().putString(KEY_SEEN, seen.toString()).apply();
    }

    private void pollFriendRequests(String base, String token, boolean foreground) throws Exception {
        JSONArray requests = getJson(base + "/api/friend-requests", token).optJSONArray("incoming");
        if (requests == null) return;
        boolean changed = false;
        for (int i = 0; i < requests.length(); i++) {
            JSONObject item = requests.optJSONObject(i);
            if (item == null) continue;
            String id = item.optString("id", "");
            // Ids are recorded even while the app is in the foreground, so a request seen in the
            // app never notifies later.
            if (id.isEmpty() || seenRequests.has(id)) continue;
            seenRequests.put(id, true); changed = true;
            if (!foreground) {
                JSONObject user = item.optJSONObject("user");
                String name = user == null ? "好友" : user.optString("nickname", "好友");
                // The "friend_" prefix only changes the key's hashCode, which notifyMessage uses
                // as the PendingIntent request code.
                notifyMessage("friend_" + id, "新的好友申请", name + " 请求添加你为好友");
            }
        }
        if (changed) prefs.edit().putString(KEY_SEEN_REQUESTS, seenRequests.toString()).apply();
    }


    private void pollGroupInvites(String base, String token, boolean foreground) throws Exception {
        JSONArray invites = getJson(base + "/api/group-invites", token).optJSONArray("invites");
        if (invites == null) return;
        boolean changed = false;
        for (int i = 0; i < invites.length(); i++) {
            JSONObject item = invites.optJSONObject(i);
            if (item == null) continue;
            JSONObject chat = item.optJSONObject("chat");
            if (chat == null) continue;
            String id = chat.optString("id", "");
            // Combining the chat id with the invite time means a new invite to the same group, for
            // example "g1@1800" after "g1@1700", notifies again.
            String key = id + "@" + item.optLong("at", 0);
            if (id.isEmpty() || seenGroupInvites.has(key)) continue;
            seenGroupInvites.put(key, true); changed = true;
            if (!foreground) {
                JSONObject inviter = item.optJSONObject("inviter");
                String inviterName = inviter == null ? "群成员" : inviter.optString("nickname", "群成员");
                // The group label falls back from name to title and then to a default.
                String groupName = chat.optString("name", ""); if (groupName.isEmpty()) groupName = chat.optString("title", "群聊");
                notifyMessage("group_invite_" + id, "群聊邀请", inviterName + " 邀请你加入「" + groupName + "」");
            }
        }
        if (changed) prefs.edit().putString(KEY_SEEN_GROUP_INVITES, seenGroupInvites.toString()).apply();
    }

    private JSONObject getJson(String urlText, String token) throws Exception {
        URL url = new URL(urlText);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // The custom socket factory applies only to https connections and only when SSL setup
        // succeeded.
        if (connection instanceof HttpsURLConnection && sslContext != null) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
        }
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(7000);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Accept", "application/json");
        int code;
        StringBuilder builder = new StringBuilder();
        try {
            code = connection.getResponseCode();
            // On a non-2xx status the error body is read and the connection closed before the
            // status is thrown below, which aborts the poll round.
            InputStream stream = (code >= 200 && code < 300) ? connection.getInputStream() : connection.getErrorStream();
            if (stream != null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) builder.append(line);
                }
            }
        } finally {
            connection.disconnect();
        }
        if (code < 200 || code >= 300) throw new IllegalStateException("HTTP " + code);
        return new JSONObject(builder.toString());
    }

    private void startIncoming(String callId, String name, String mediaText) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("incoming_call", callId);
        // Request code 0 with FLAG_UPDATE_CURRENT means the incoming_call extra always carries the
        // latest call id.
        PendingIntent pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_CALLS)
                : new Notification.Builder(this);
        builder.setSmallIcon(notificationIcon())
                .setContentTitle(name)
                .setContentText(mediaText + "邀请你接听")
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_CALL)
                .setFullScreenIntent(pending, true);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The fixed NOTIF_CALL id keeps at most one call notification, which stopIncoming cancels.
        if (manager != null) manager.notify(NOTIF_CALL, builder.build());
        try {
            // Stops the previous ringtone before its reference is replaced, so it cannot keep
            // playing unreachable.
            stopRingtoneOnly();
            ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (ringtone != null) ringtone.play();
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // Waits 0 ms, vibrates 700, pauses 500, vibrates 700, pauses 900. Repeat index 0
                // loops the pattern until stopIncoming cancels the vibrator.
                long[] pattern = new long[] { 0, 700, 500, 700, 900 };
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
                else vibrator.vibrate(pattern, 0);
            }
        } catch (Exception error) { Log.w(TAG, "ringtone failed", error); }
    }

    private void stopIncoming() {
        // Resetting this lets the next ringing call, even one with the same id, start ringing
        // again.
        ringingCallId = "";
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) manager.cancel(NOTIF_CALL);
        stopRingtoneOnly();
        try {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null) vibrator.cancel();
        } catch (Exception ignored) { }
    }

    private void stopRingtoneOnly() {
        try { if (ringtone != null) ringtone.stop(); } catch (Exception ignored) { }
        ringtone = null;
    }

    private boolean notifySound() {
        return prefs.getBoolean("notify_sound", true);
    }

    private boolean notifyVibrate() {
        return prefs.getBoolean("notify_vibrate", true);
    }

    private boolean notifyBanner() {
        return prefs.getBoolean("notify_banner", true);
    }

    private String messageChannelId() {
        boolean sound = notifySound();
        // On API 26+ a channel's sound and vibration cannot be changed after creation, so the
        // setting is applied by choosing a channel.
        boolean vibrate = notifyVibrate();
        // 声音和震动都关闭时使用独立的静音通道；只开震动时使用无声的震动通道。
        return sound ? CHANNEL_MESSAGES : vibrate ? CHANNEL_MESSAGES_VIBRATE : CHANNEL_MESSAGES_SILENT;
    }

    private void notifyMessage(String key, String title, String text) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Using the key's hashCode as the request code gives different chats separate
        // PendingIntents. The intent carries no extras and only opens MainActivity.
        PendingIntent pending = PendingIntent.getActivity(this, key.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, messageChannelId())
                : new Notification.Builder(this);
        // Priority, defaults and vibrate take effect only below API 26; on newer versions the
        // chosen channel decides.
        builder.setSmallIcon(notificationIcon())
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setPriority(notifyBanner() ? Notification.PRIORITY_MAX : Notification.PRIORITY_DEFAULT)
                .setDefaults((notifySound() ? Notification.DEFAULT_SOUND : 0) | (notifyVibrate() ? Notification.DEFAULT_VIBRATE : 0))
                .setVibrate(notifyVibrate() ? new long[]{0, 250, 150, 250} : new long[]{0})
                .setVisibility(Notification.VISIBILITY_PUBLIC).setOnlyAlertOnce(false).setCategory(Notification.CATEGORY_MESSAGE);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // For example, a clock value ending in 12345 ms with sequence 3 gives 10000 + 12345 + 3 =
        // 22348. Each message gets a fresh id, so notifications stack instead of replacing each
        // other.
        int id = 10000 + (int)(System.currentTimeMillis() % 100000) + (++messageSequence);
        if (manager != null) manager.notify(id, builder.build());
    }

    private int notificationIcon() {
        int icon = getApplicationInfo().icon;
        // Falls back to a system chat icon when the application declares no icon.
        return icon == 0 ? android.R.drawable.stat_notify_chat : icon;
    }

    private Notification ongoingNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 99 keeps this PendingIntent separate from the call notification's code 0.
        PendingIntent pending = PendingIntent.getActivity(this, 99, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ONGOING)
                : new Notification.Builder(this);
        return builder.setSmallIcon(notificationIcon())
                .setContentTitle("茸邻在线")
                .setContentText("正在接收消息与来电")
                .setContentIntent(pending)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_LOW)
                .build();
    }

    private void createChannels() {
        // Channels exist only from API 26. Below that, the builders ignore channel ids and this
        // method does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;
        NotificationChannel online = new NotificationChannel(CHANNEL_ONGOING, "茸邻在线", NotificationManager.IMPORTANCE_LOW);
        online.setShowBadge(false); manager.createNotificationChannel(online);
        NotificationChannel messages = new NotificationChannel(CHANNEL_MESSAGES, "新消息", NotificationManager.IMPORTANCE_HIGH);
        messages.enableVibration(true);
        messages.setShowBadge(true);
        messages.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        manager.createNotificationChannel(messages);
        NotificationChannel silentMessages = new NotificationChannel(CHANNEL_MESSAGES_SILENT, "新消息（静音）", NotificationManager.IMPORTANCE_LOW);
        silentMessages.setShowBadge(true); silentMessages.enableVibration(false); silentMessages.setSound(null, null); manager.createNotificationChannel(silentMessages);
        NotificationChannel vibrateMessages = new NotificationChannel(CHANNEL_MESSAGES_VIBRATE, "新消息（仅震动）", NotificationManager.IMPORTANCE_HIGH);
        vibrateMessages.setShowBadge(true); vibrateMessages.enableVibration(true); vibrateMessages.setSound(null, null); manager.createNotificationChannel(vibrateMessages);
        // 来电通道不带声音，铃声由 startIncoming 自行播放。
        NotificationChannel calls = new NotificationChannel(CHANNEL_CALLS, "来电", NotificationManager.IMPORTANCE_HIGH);
        calls.setSound(null, null); calls.enableVibration(true); calls.setShowBadge(true); manager.createNotificationChannel(calls);

        // 删除不在当前列表中的 renlania 旧通道。
        for (NotificationChannel old : manager.getNotificationChannels()) {
            String id = old.getId();
            if (id == null) continue;
            // Ids are compared in lowercase, so a channel that matches a current id except for
            // case is kept.
            String key = id.toLowerCase();
            boolean current = key.equals(CHANNEL_MESSAGES) || key.equals(CHANNEL_MESSAGES_SILENT) || key.equals(CHANNEL_MESSAGES_VIBRATE) || key.equals(CHANNEL_CALLS) || key.equals(CHANNEL_ONGOING);
            if (key.startsWith("renlania") && !current) {
                try { manager.deleteNotificationChannel(id); } catch (Exception ignored) { }
            }
        }
    }
}
