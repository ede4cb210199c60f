/*
 * Robolectric tests of message notifications: the app is started, messages are posted to the
 * server as from other phones, and MainActivity's polling turns each new one into a notification
 * titled with the sender's address-book name, or with the number when the book has none. The shown
 * helper waits until a notification with a given title exists. The notification's saved intent is
 * then used to build the chat for that sender, which clears that notification.
 */
package com.valsania.whmsg10;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Vibrator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import whmsg.stubs.ChatServer;
import whmsg.stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private static final String ME = "+393330000000";
    private ChatServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Keeps the last match of the final scan; the one-element array lets the lambda store it,
     * since a lambda cannot assign a local variable.
     */
    private static Notification shown(ShadowNotificationManager notifications, String title) {
        Notification[] found = new Notification[1];
        Host.settle(() -> {
            for (Notification n : notifications.getAllNotifications())
                if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) found[0] = n;
            return found[0] != null;
        });
        return found[0];
    }

    // The polling timer turns each new message into a notification that opens its chat
    @Test
    public void newMessagesAreNotifiedAndOpenTheirChat() throws Exception {
        server = Host.server("+393331112222", "025551234");
        Device.setUp(ME, null, "Anna Rossi", "+39 333-111 2222", "Bruno", "(02) 555-1234");
        MainActivity main = Host.start();
        NotificationManager manager = main.getSystemService(NotificationManager.class);
        ShadowNotificationManager notifications = shadowOf(manager);
        // A first poll with nothing sent must give no notification.
        main.pollingTask();
        Host.settle();
        assertEquals(0, notifications.size());

        // two senders before the next poll: a notification each, and each opens its own chat
        Host.post(server, "cmd=send&from=%2B393331112222&to=%2B393330000000&text=Ciao%2C+ci+vediamo%3F");
        Host.post(server, "cmd=send&from=025551234&to=%2B393330000000&text=A+domani");
        Notification anna = shown(notifications, "Anna Rossi");
        Notification bruno = shown(notifications, "Bruno");
        assertEquals(2, notifications.size());
        assertEquals("Ciao, ci vediamo?", anna.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Nuovo messaggio da Anna Rossi\nCiao, ci vediamo?", anna.tickerText.toString());
        assertEquals("A domani", bruno.extras.getString(Notification.EXTRA_TEXT));
        // Vibrator pattern in milliseconds: wait 0, vibrate 200, pause 100, vibrate 700.
        assertArrayEquals(new long[]{0, 200, 100, 700}, shadowOf(main.getSystemService(Vibrator.class)).getPattern());

        Intent tap = shadowOf(anna.contentIntent).getSavedIntent();
        assertEquals(Chat.class.getName(), tap.getComponent().getClassName());
        assertEquals("+393331112222", tap.getStringExtra(MainActivity.EXTRA_MESSAGE));
        // The notification id rides in the tap intent; opening the chat with it cancels that
        // notification, leaving only Bruno's.
        int id = tap.getIntExtra(MainActivity.NOTIFY_EXTRA_MESSAGE, -1);
        Chat chat = Robolectric.buildActivity(Chat.class, tap).setup().get();
        assertEquals("Anna Rossi", chat.getTitle());
        assertNull(notifications.getNotification(id));
        assertEquals(1, notifications.size());
    }

    // With an empty address book the sender's number names the notification and the chat
    @Test
    public void messageWithAnEmptyAddressBook() throws Exception {
        server = Host.server("025551234");
        Device.setUp(ME, null);
        MainActivity main = Host.start();
        Host.post(server, "cmd=send&from=025551234&to=%2B393330000000&text=Ciao");
        Notification message = shown(shadowOf(main.getSystemService(NotificationManager.class)), "025551234");
        Chat chat = Robolectric.buildActivity(Chat.class, shadowOf(message.contentIntent).getSavedIntent()).setup().get();
        assertEquals("025551234", chat.getTitle());
    }
}
