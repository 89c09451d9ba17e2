/*
 * Drives BackgroundSyncService under Robolectric against a ServerStub that serves a per-test copy
 * of the sample state file on a free loopback port. startService turns the recorded start request
 * into a running service and takes hold of its private HandlerThread, whose looper the tests
 * advance by hand with idle and idleFor, so delayed work runs only when a test moves the clock.
 * Between polls, tests edit the copied state with addMessage. They then read the notifications
 * posted on each channel and the baseline the service keeps in shared preferences.
 */
package com.ralretia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.HandlerThread;

import com.ralretia.stubs.ServerStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncServiceTest {
    /** The shared key of the sample's user 2 (Ana); user 3 (bo) has none. */
    private static final String SECRETS = "{\"2\":\"xRYo1N3Sd9qxDWVBPNCEGScIZtdwpKeeT28AmHPH8lQ=\"}";

    /**
     * A fresh folder per test, so the messages addMessage appends never reach the shared
     * stubs/server-state.json or the next test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private Path stateFile;
    private ServerStub server;
    private ServiceController<BackgroundSyncService> controller;
    private HandlerThread thread;
    private ShadowLooper worker;

    @Before
    public void startServer() throws Exception {
        stateFile = tmp.getRoot().toPath().resolve("state.json");
        // Copied rather than served in place because addMessage rewrites the file; port 0 lets the
        // server pick a free port.
        Files.copy(Paths.get("stubs/server-state.json"), stateFile);
        server = new ServerStub(stateFile, 0);
    }

    @After
    public void stopAll() {
        // Null when a test has already destroyed the service itself, which keeps teardown from
        // destroying it twice.
        if (controller != null) controller.destroy();
        server.close();
    }

    private void startService(String token, String lastUnread) {
        // Robolectric only records the start intent that start sends; buildService then creates
        // the service from that recorded intent and delivers one start command with flags 0 and
        // start id 1.
        BackgroundSyncService.start(app, server.baseUrl(), token, lastUnread, SECRETS);
        controller = Robolectric.buildService(BackgroundSyncService.class,
            shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The worker HandlerThread is a private field read by reflection, so renaming it in the
        // service breaks every test here.
        thread = ReflectionHelpers.getField(controller.get(), "thread");
        worker = shadowOf(thread.getLooper());
        // Runs the work already queued on the worker before any simulated time passes.
        worker.idle();
    }

    /** Adds an unread message to me (user 1) from the given user, as a copy of Ana's text. */
    private void addMessage(long from, String type, String ciphertext) throws Exception {
        JSONObject state = new JSONObject(Files.readString(stateFile));
        // Copies message index 1 through its string form, so the edits below leave the original
        // entry untouched; a null ciphertext keeps the copied one.
        JSONObject m = new JSONObject(state.getJSONArray("messages").getJSONObject(1).toString());
        m.put("from", from).put("type", type);
        if (ciphertext != null) m.put("ciphertext", ciphertext);
        state.getJSONArray("messages").put(m);
        // ServerStub rereads the file on every request, so the next poll sees the new message.
        Files.writeString(stateFile, state.toString());
    }

    /**
     * Each entry reads "title: text"; a missing text prints as "null", as with the background
     * notification.
     */
    private List<String> posted(String channel) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> out = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (n.getChannelId().equals(channel)) {
                out.add(n.extras.getString(Notification.EXTRA_TITLE) + ": "
                    + n.extras.getString(Notification.EXTRA_TEXT));
            }
        }
        return out;
    }

    private String savedBaseline() {
        // Null until the service has saved a baseline.
        return app.getSharedPreferences("umbra_bg_sync", Context.MODE_PRIVATE).getString("lastUnread", null);
    }

    private List<String> messageNotifications() {
        return posted("umbra_messages_v2");
    }

    @Test
    public void syncNotifiesOfNewMessagesUntilStopped() throws Exception {
        startService("token-me", "{}");
        // Starting from an empty baseline posts only the background notification, titled Umbra
        // with no text.
        assertEquals(List.of("Umbra: null"), posted("umbra_background_v2"));
        assertEquals(List.of(), messageNotifications());

        addMessage(2, "text", null);
        // Eight seconds of simulated time must be enough for the worker to poll again.
        worker.idleFor(Duration.ofSeconds(8));
        // Ana's text is decrypted with her key from SECRETS and cut to a preview that ends in an
        // ellipsis.
        assertEquals(List.of("Ana: See you at the …"), messageNotifications());
        // The baseline is the per-sender unread count keyed by sender id: after the added message,
        // two from Ana and one from bo.
        assertEquals("{\"2\":2,\"3\":1}", savedBaseline());

        BackgroundSyncService.stop(app);
        // stop only asks Android to stop the service and Robolectric just records that request, so
        // the test destroys the service itself and then checks that this ends the worker thread
        // within five seconds.
        assertEquals(BackgroundSyncService.class.getName(),
            shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        // Cleared so stopAll does not destroy the service again.
        controller = null;
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void previewFallsBackToLabelsAndGenericText() throws Exception {
        startService("token-me", "{}");
        // Each row holds the sender id, the message type, a replacement ciphertext or null, and
        // the expected "title: text". Media types show a fixed label. A replaced ciphertext that
        // yields no preview and a sender with no key (bo) both fall back to "New message".
        String[][] cases = {
            {"2", "image", null, "Ana: 📷 Photo"},
            {"2", "voice", null, "Ana: 🎤 Voice message"},
            {"2", "video", null, "Ana: 🎥 Video"},
            {"2", "text", "AAAAAAAAAAAAAAAAAAAAAAAA", "Ana: New message"},
            {"3", "text", null, "bo: New message"},
        };
        for (int i = 0; i < cases.length; i++) {
            addMessage(Long.parseLong(cases[i][0]), cases[i][1], cases[i][2]);
            worker.idleFor(Duration.ofSeconds(8));
            List<String> all = messageNotifications();
            // Exactly one new notification per message, with earlier ones still posted, so message
            // notifications must not replace each other.
            assertEquals(i + 1, all.size());
            assertTrue(cases[i][3], all.contains(cases[i][3]));
        }
    }

    @Test
    public void refusedTokenPostsNothingAndKeepsBaseline() throws Exception {
        // ServerStub answers 401 to a token that no user holds.
        startService("token-unknown", "{\"2\":0}");
        worker.idleFor(Duration.ofSeconds(8));
        assertEquals(List.of(), messageNotifications());
        // Preferences hold the baseline given to start, and a refused poll leaves it unchanged.
        assertEquals("{\"2\":0}", savedBaseline());
    }
}
