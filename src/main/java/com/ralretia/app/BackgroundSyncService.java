package com.ralretia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service that polls sync.php and messages_get.php?userId=N
 * and posts a notification when a user's unread count goes up.
 */
public class BackgroundSyncService extends Service {
    private static final String PREFS           = "umbra_bg_sync";
    private static final int    FOREGROUND_ID   = 42;
    private static final String CHANNEL_ID      = "umbra_background_v2";
    private static final int    POLL_INTERVAL_MS = 8000;

    private String baseUrl;
    private String token;
    private volatile boolean running = false;
    private HandlerThread thread;
    private Handler    workerHandler;
    // Shared by the main thread (onStartCommand reloads both) and the worker (poll reads both and
    // rewrites the baseline).
    private final Map<Long, Integer> lastUnreadByUserId  = new ConcurrentHashMap<>();
    // userId -> shared key
    private final Map<Long, byte[]> sharedSecretByUserId = new ConcurrentHashMap<>();

    public static void start(Context ctx, String baseUrl, String token,
                             String lastUnreadJson, String sharedSecretsJson) {
        // The service reads these values from prefs, not from the intent, so they are written
        // before it is started.
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        sp.edit()
            .putString("baseUrl",        baseUrl)
            .putString("token",          token)
            .putString("lastUnread",     lastUnreadJson)
            .putString("sharedSecrets",  sharedSecretsJson)
            .apply();

        // startForegroundService obliges the service to call startForeground soon after; onCreate
        // does that.
        try { ctx.startForegroundService(new Intent(ctx, BackgroundSyncService.class)); }
        catch (Exception ignored) {}
    }

    public static void stop(Context ctx) {
        try { ctx.stopService(new Intent(ctx, BackgroundSyncService.class)); }
        catch (Exception ignored) {}
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        try {
            thread = new HandlerThread("UmbraBackgroundSync");
            thread.start();
            workerHandler = new Handler(thread.getLooper());
            showForegroundNotification();
        } catch (Exception e) {
            stopSelf();
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        baseUrl = sp.getString("baseUrl", null);
        token   = sp.getString("token",   null);

        synchronized (lastUnreadByUserId) {
            lastUnreadByUserId.clear();
            lastUnreadByUserId.putAll(readUnreadMap(sp.getString("lastUnread", "{}")));
        }

        sharedSecretByUserId.clear();
        sharedSecretByUserId.putAll(readSecretsMap(sp.getString("sharedSecrets", "{}")));

        // With no URL or token there is nothing to poll. START_NOT_STICKY keeps the system from
        // restarting the service without them.
        if (baseUrl == null || token == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // onStartCommand runs again on every start() call. The flag keeps a single poll loop
        // posted, while credentials and both maps are still reloaded from prefs above.
        if (!running) {
            running = true;
            workerHandler.post(pollLoop);
        }
        return START_STICKY;
    }

    @Override public void onDestroy() {
        running = false;
        if (workerHandler != null) workerHandler.removeCallbacksAndMessages(null);
        if (thread != null) thread.quitSafely();
        super.onDestroy();
    }

    private final Runnable pollLoop = new Runnable() {
        @Override public void run() {
            if (!running) return;
            // A failed poll is swallowed so the loop keeps going, and the baseline stays as it was
            // until a poll succeeds.
            try { poll(); } catch (Exception ignored) {}
            // Rescheduling after each poll means polls never overlap; the gap is 8 s plus request
            // time. running is checked again because onDestroy may clear it mid-poll.
            if (running) workerHandler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    private void poll() throws Exception {
        // baseUrl is concatenated as is, so it must end with "/".
        JSONObject sync = getJson(baseUrl + "sync.php");
        if (sync == null || !sync.optBoolean("ok", false)) return;

        // Collect unread counts per user
        Map<Long, Integer> current = new HashMap<>();
        JSONArray unread = sync.optJSONArray("unread");
        if (unread != null) {
            for (int i = 0; i < unread.length(); i++) {
                JSONObject item = unread.getJSONObject(i);
                current.put(item.getLong("otherUserId"), item.optInt("unread", 0));
            }
        }

        // Build name map from friends array
        Map<Long, String> nameByUserId = new HashMap<>();
        JSONArray friends = sync.optJSONArray("friends");
        if (friends != null) {
            for (int i = 0; i < friends.length(); i++) {
                JSONObject f = friends.getJSONObject(i);
                nameByUserId.put(f.getLong("id"), f.optString("displayName", f.optString("username", "Someone")));
            }
        }

        // Notify for counts that went up
        for (Map.Entry<Long, Integer> e : current.entrySet()) {
            long userId = e.getKey();
            int newCount = e.getValue();
            Integer prev = lastUnreadByUserId.get(userId);
            // Notify only when this user already has a baseline and the count rose. A user seen
            // for the first time only seeds the baseline, so a start with "{}" posts nothing on
            // its first poll.
            if (prev != null && newCount > prev) {
                String name = nameByUserId.containsKey(userId) ? nameByUserId.get(userId) : "Someone";
                String preview = previewFor(userId);
                NotificationHelper.show(this, name, preview);
            }
        }

        // Persist state so next poll can diff
        synchronized (lastUnreadByUserId) {
            lastUnreadByUserId.clear();
            lastUnreadByUserId.putAll(current);
        }
        getSharedPreferences(PREFS, MODE_PRIVATE)
            .edit()
            .putString("lastUnread", writeUnreadMap(current))
            .apply();
    }

    private String previewFor(long userId) {
        byte[] secret = sharedSecretByUserId.get(userId);
        // Without a shared key for this user no request is made, and generic text is shown.
        if (secret == null) return "New message";
        try {
            JSONObject r = getJson(baseUrl + "messages_get.php?userId=" + userId + "&limit=1");
            if (r == null || !r.optBoolean("ok", false)) return "New message";
            JSONArray msgs = r.optJSONArray("messages");
            if (msgs == null || msgs.length() == 0) return "New message";

            // The last array element; with limit=1 it is also the only one.
            JSONObject msg = msgs.getJSONObject(msgs.length() - 1);
            String msgType = msg.optString("type", "text");
            // Media types get a fixed label and are never decrypted.
            if ("image".equals(msgType)) return "📷 Photo";
            if ("voice".equals(msgType)) return "🎤 Voice message";
            if ("video".equals(msgType)) return "🎥 Video";

            byte[] ciphertext = Base64.decode(msg.getString("ciphertext"), Base64.DEFAULT);
            byte[] nonce = Base64.decode(msg.getString("nonce"), Base64.DEFAULT);
            String text = decryptText(ciphertext, nonce, secret);
            if (text == null || text.isEmpty()) return "New message";
            // Text longer than 15 chars becomes its first 15 plus an ellipsis: "Hello there,
            // friend" (19) gives "Hello there, fr…".
            return text.length() > 15 ? text.substring(0, 15) + "…" : text;
        } catch (Exception e) {
            return "New message";
        }
    }

    // AES-GCM — ciphertext contains appended 16-byte tag
    private static String decryptText(byte[] ciphertext, byte[] nonce, byte[] key)
            throws Exception {
        SecretKeySpec secret = new SecretKeySpec(key, "AES");
        // Key length picks AES-128/192/256. Any other length, a wrong key or a bad tag throws, and
        // previewFor falls back to "New message".
        GCMParameterSpec spec = new GCMParameterSpec(128, nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secret, spec);
        byte[] plaintext = cipher.doFinal(ciphertext);
        return new String(plaintext, StandardCharsets.UTF_8);
    }

    private JSONObject getJson(String urlStr) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Authorization", "Bearer " + token);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        // A non-200 response yields null, which callers treat like ok=false. The connection is
        // released even when reading fails.
        try {
            if (conn.getResponseCode() != 200) return null;
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String ln;
                while ((ln = br.readLine()) != null) sb.append(ln);
            }
            return new JSONObject(sb.toString());
        } finally { conn.disconnect(); }
    }

    /**
     * A bad key or value stops reading at that entry. Entries read before it are kept, and bad
     * input still gives a map, possibly empty.
     */
    private static Map<Long, Integer> readUnreadMap(String json) {
        Map<Long, Integer> out = new HashMap<>();
        try {
            JSONObject o = new JSONObject(json);
            Iterator<String> keys = o.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                out.put(Long.parseLong(k), o.optInt(k, 0));
            }
        } catch (Exception ignored) {}
        return out;
    }

    private static String writeUnreadMap(Map<Long, Integer> map) {
        JSONObject o = new JSONObject();
        try {
            for (Map.Entry<Long, Integer> e : map.entrySet())
                o.put(String.valueOf(e.getKey()), e.getValue());
        } catch (Exception ignored) {}
        return o.toString();
    }

    /**
     * Parsing stops at the first non-numeric key or bad Base64 value, keeping the users decoded
     * before it.
     */
    private static Map<Long, byte[]> readSecretsMap(String json) {
        Map<Long, byte[]> out = new HashMap<>();
        try {
            JSONObject o = new JSONObject(json);
            Iterator<String> keys = o.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                String b64 = o.getString(k);
                out.put(Long.parseLong(k),
                    Base64.decode(b64, Base64.DEFAULT));
            }
        } catch (Exception ignored) {}
        return out;
    }

    private void showForegroundNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) { stopSelf(); return; }
        // A channel's importance and name are fixed once it exists, so changing them needs a new
        // channel ID.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Background sync",
                NotificationManager.IMPORTANCE_MIN);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        Notification.Builder b = new Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Umbra")
            .setSmallIcon(getApplicationInfo().icon)
            .setOngoing(true);
        // The type argument exists only from API 29. The type passed must be declared for this
        // service in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(FOREGROUND_ID, b.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(FOREGROUND_ID, b.build());
        }
    }
}
