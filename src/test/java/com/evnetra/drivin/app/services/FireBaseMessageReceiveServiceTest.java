/*
 * Feeds push messages to the messaging service as intents and checks what each kind does. Plain
 * notifications open their URL or the app, and a ping posts to the URL it names. Sync messages
 * show a plan-change message or upload proofs of delivery, and sync_account logs out only when the
 * account has been removed. push() builds each message from key/value pairs and runs one service
 * start. notification() finds a posted notification by title, and plansScreen() logs in and waits
 * for the three plans.
 */
package com.evnetra.drivin.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;
import com.evnetra.drivin.app.activities.LoginActivity;
import com.evnetra.drivin.app.activities.MainActivity;
import com.evnetra.drivin.app.activities.ScenariosActivity;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.session.SessionCache;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class FireBaseMessageReceiveServiceTest {

    @Rule
    public StandIns standIns = new StandIns();

    private final Application app = RuntimeEnvironment.getApplication();

    /** Delivers a push message as the messaging service gets it: key, value, key, value... */
    private void push(String... extras) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        // Expects an even count: each key is followed by its value.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        // A new service instance handles each message, getting the intent through one start
        // command with start id 1.
        Robolectric.buildService(FireBaseMessageReceiveService.class, intent).create().startCommand(0, 1);
    }

    private Notification notification(String title) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // The first notification with that title wins; null when none matches.
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) return notification;
        }
        return null;
    }

    private ActivityController<ScenariosActivity> plansScreen() throws Exception {
        Intent next = StandIns.logIn("chofer@evnetra.cl", "clave123");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<ScenariosActivity> plans = Robolectric.buildActivity(ScenariosActivity.class, next).setup();
        // Waits until the plans list shows all three plans before the test goes on.
        StandIns.waitFor(() -> ((ListView) plans.get().findViewById(android.R.id.list)).getAdapter().getCount() == 3);
        return plans;
    }

    @Test
    public void notificationsOpenTheirUrlOrTheApp() {
        // A notification payload whose body is a URL; its tap should view that URL.
        push("gcm.notification.title", "Encuesta", "gcm.notification.body", "https://evnetra.cl/encuesta");
        Intent open = shadowOf(notification("Encuesta").contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://evnetra.cl/encuesta", open.getDataString());

        push("title", "Aviso", "message", "Revise su plan");
        Notification message = notification("Aviso");
        assertEquals("Revise su plan", message.extras.getString(Notification.EXTRA_TEXT));
        // The tap opens a stack of screens; the last intent is the one on top, MainActivity here.
        Intent[] stack = shadowOf(message.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), stack[stack.length - 1].getComponent().getClassName());
    }

    @Test
    public void pingPostsToTheGivenUrl() throws Exception {
        String[] request = new String[1];
        // Port 0 lets the system pick a free loopback port, which is read back for the ping URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ping", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            // Records method and body as one string, for example POST modaccion=hola, for the
            // check below.
            request[0] = exchange.getRequestMethod() + " " + body;
            // Answers with a JSON success so the ping completes normally.
            byte[] reply = "{\"success\":true,\"message\":\"pong\"}".getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            StandIns.logIn("chofer@evnetra.cl", "clave123");
            push("type", "ping", "url", "http://127.0.0.1:" + server.getAddress().getPort() + "/ping", "auth", "clave-ping");
            StandIns.waitFor(() -> request[0] != null);
            assertEquals("POST modaccion=hola", request[0]);
        } finally {
            // Stops at once, even when the wait or the assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void syncMessagesRefreshThePlansOrSendTheProofsOfDelivery() throws Exception {
        ActivityController<ScenariosActivity> plans = plansScreen();
        push("type", "sync", "sub_type", "scenario", "message", "Su plan cambió");
        // Runs the main-looper work so the message fragment is shown before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The plan-change message appears in the fragment tagged message on the plans screen.
        TextView text = plans.get().getSupportFragmentManager().findFragmentByTag("message").getView().findViewById(R.id.textViewMessage);
        assertEquals("Su plan cambió", text.getText().toString());

        TrackingServiceTest.openPlan(plans, "Ruta Santiago Centro");
        SessionCache cache = SessionCache.getCache(app);
        // the visits the route screen keeps in the session when it loads the route
        Address.keepCollapseConfiguration(cache, cache.getRouteList().get(0).getAddresses());
        push("type", "sync", "sub_type", "pod");
        // Six proof-of-delivery uploads are expected from the visits kept above, the first for
        // route 5001.
        StandIns.waitFor(() -> standIns.backend.received("pod").size() == 6);
        assertEquals(5001, standIns.backend.received("pod").get(0).path("route_id").asInt());
    }

    @Test
    public void syncAccountLogsOutOnlyWhenTheAccountIsGone() throws Exception {
        plansScreen();
        push("type", "sync_account");
        // The account still exists, so no screen is started.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Removing the account first makes the next sync_account open login, stop the tracking
        // service and clear the active session.
        AccountManager.get(app).removeAccountExplicitly(SessionCache.getCache(app).getActiveSession());
        push("type", "sync_account");
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(SessionCache.getCache(app).getActiveSession());
    }
}
