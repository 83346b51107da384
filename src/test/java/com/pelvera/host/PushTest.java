package com.pelvera.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.push.XOneFirebaseMessagingService;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Push messages reaching the started program through its Firebase messaging service, as Firebase
 * hands them over.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowListingAssetManager.class)
public class PushTest {

    private ProgramHost host;
    private XOneFirebaseMessagingService service;

    @Before
    public void loggedIn() {
        XOneJavascript.reset();
        host = new ProgramHost();
        host.start(null);
        host.logIn();
        service = Robolectric.setupService(XOneFirebaseMessagingService.class);
    }

    private List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) ProgramHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void pushServerMessageShowsItsNotificationAndATapRunsTheAppsNode() throws Exception {
        service.onMessageReceived(new RemoteMessage.Builder("demo@fcm.googleapis.com")
                .addData("source", "push_server")
                .addData("title", "Reparto")
                .addData("message", "El pedido 7 ha salido")
                .addData("pedido", "7")
                .build());
        host.settle();

        List<Notification> shown = notifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("Reparto", shadowOf(notification).getContentTitle().toString());
        assertEquals("El pedido 7 ha salido", shadowOf(notification).getContentText().toString());

        notification.contentIntent.send();
        host.settle();

        assertEquals("Reparto: pedido 7", xoneApp.getAppData().getCurrentCompany().getVariables("AVISO"));
    }

    @Test
    public void cloudMessageSendsTheAppsDatabaseToTheLogServer() throws Exception {
        List<byte[]> received = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        server.createContext("/logs/upload", exchange -> {
            received.add(exchange.getRequestBody().readAllBytes());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            service.onMessageReceived(new RemoteMessage.Builder("demo@fcm.googleapis.com")
                    .addData("source", "cloud").addData("app_name", "demo").addData("send_database", "true").build());
            host.settle();
            assertEquals("Database sent", lastNotificationText());
            service.onMessageReceived(new RemoteMessage.Builder("demo@fcm.googleapis.com")
                    .addData("source", "cloud").addData("app_name", "ninguna").addData("send_database", "true").build());
            host.settle();
            assertEquals("The database could not be sent", lastNotificationText());
        } finally {
            server.stop(0);
        }

        assertEquals(1, received.size());
        String sBody = new String(received.get(0), StandardCharsets.ISO_8859_1);
        assertTrue(sBody, sBody.contains("filename=\"/database_demo_") && sBody.contains("PK\u0003\u0004") && sBody.contains("gestion.db"));
    }

    private String lastNotificationText() {
        List<Notification> shown = notifications();
        return shown.isEmpty() ? null : String.valueOf(shadowOf(shown.get(shown.size() - 1)).getContentText());
    }

    @Test
    public void messageOfAnUnknownSourceOrWithoutTextShowsNothing() throws Exception {
        service.onMessageReceived(new RemoteMessage.Builder("demo@fcm.googleapis.com")
                .addData("source", "otra")
                .addData("title", "Reparto")
                .build());
        service.onMessageReceived(new RemoteMessage.Builder("demo@fcm.googleapis.com")
                .addData("source", "push_server")
                .build());
        host.settle();

        assertTrue(notifications().isEmpty());
    }
}
