/*
 * Robolectric tests of the contact list on MainActivity: each test chooses the server's accounts
 * and the address book, starts the app, and reads the rows it shows. A contact gets a row only
 * when its number, with spaces, dashes and brackets dropped, is an account on the server, and the
 * app's hello request registers the device's own number there, which the tests confirm by posting
 * hello as another phone. When the server cannot be reached or no contact is an account, a single
 * message row takes the place of the contacts. Native graphics mode is used so the pixels of a row
 * picture can be read.
 */
package com.valsania.whmsg10;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import whmsg.stubs.AddressBook;
import whmsg.stubs.ChatServer;
import whmsg.stubs.Device;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactListTest {
    private static final String ME = "+393330000000";
    /**
     * Name and number pairs; Carla's 347 999 8888 only becomes a row after 3479998888 registers in
     * the menu test.
     */
    private static final String[] BOOK = {"Anna Rossi", "+39 333-111 2222", "Bruno", "(02) 555-1234", "Carla", "347 999 8888"};
    private ChatServer server;

    @After
    public void stopServer() {
        // Each test creates its own server, since the accounts differ from test to test.
        server.stop();
    }

    // The address book's accounts, named from it, each with the server's round picture
    @Test
    public void listsTheContactsThatAreAccounts() throws Exception {
        // Anna and Bruno match these accounts once their numbers lose spaces, dashes and brackets;
        // Carla matches neither.
        server = Host.server("+393331112222", "025551234");
        Device.setUp(ME, null, BOOK);
        MainActivity main = Host.start();

        List<String[]> rows = Host.rows(main);
        assertEquals(2, rows.size());
        assertArrayEquals(new String[]{"Anna Rossi", "+393331112222"}, rows.get(0));
        assertArrayEquals(new String[]{"Bruno", "025551234"}, rows.get(1));
        assertEquals("Contatti", main.getActionBar().getSubtitle());
        assertEquals(View.GONE, main.findViewById(R.id.progressBar1).getVisibility());
        // Every cursor the address book handed out must be closed once the list has loaded.
        assertTrue(AddressBook.handedOut.stream().allMatch(Cursor::isClosed));

        Bitmap picture = ((BitmapDrawable) ((ImageView) ((ListView) main.findViewById(R.id.listView1))
                .getChildAt(0).findViewById(R.id.imageView1)).getDrawable()).getBitmap();
        // Alpha is the top byte of an ARGB pixel, so >>> 24 gives 0 at the clear corner (0,0) and
        // 0xff at (32,5), near the top middle inside the circle.
        assertEquals(64, picture.getWidth());
        assertEquals(0, picture.getPixel(0, 0) >>> 24);          // round: the corners are clear
        assertEquals(0xff, picture.getPixel(32, 5) >>> 24);

        // hello registered the own number: another phone that has it now finds it
        assertEquals(ME + ";", Host.post(server, "cmd=hello&me=%2B390000&contacts=%2B393330000000%3B"));
    }

    // Without a line 1 number the own number comes from the owner's profile
    @Test
    public void ownNumberFromProfileWhenLine1IsEmpty() throws Exception {
        server = Host.server();
        Device.setUp(null, ME, BOOK);
        Host.start();
        assertEquals(ME + ";", Host.post(server, "cmd=hello&me=%2B390000&contacts=%2B393330000000%3B"));
    }

    // No server: a row that says so, and tapping it sends hello again
    @Test
    public void unreachableServerRowRetriesOnTap() throws Exception {
        server = Host.server("+393331112222");
        // The port is read from the URL before stopping, so a server can later start again at the
        // same address.
        int port = Integer.parseInt(server.url().replaceAll(".*:(\\d+)/.*", "$1"));
        // Stopped before the app starts, so its first hello fails.
        server.stop();
        Device.setUp(ME, null, BOOK);
        MainActivity main = Host.start();

        List<String[]> rows = Host.rows(main);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0)[0].startsWith("[MSG]"));
        assertTrue(rows.get(0)[1].contains("Impossibile stabilire una connessione con il server!"));
        ListView list = main.findViewById(R.id.listView1);
        // The message row's name starts with [MSG] and its picture is hidden.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.imageView1).getVisibility());

        server = new ChatServer(port, "+393331112222");
        // The tap on the message row sends hello again, now to the new server.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The spinner going away marks the retry as done; one more settle lets the list update
        // before its rows are read.
        Host.settle(() -> main.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
        Host.settle();
        assertArrayEquals(new String[]{"Anna Rossi", "+393331112222"}, Host.rows(main).get(0));
    }

    // No contact is an account
    @Test
    public void nobodyOnWhMsgRow() throws Exception {
        server = Host.server();
        Device.setUp(ME, null, BOOK);
        List<String[]> rows = Host.rows(Host.start());
        assertEquals(1, rows.size());
        assertTrue(rows.get(0)[1].contains("Nessuno dei tuoi contatti utilizza whMsg"));
    }

    // Refresh reloads from the server, settings opens the profile page, anything else toasts
    @Test
    public void menuRefreshesOpensSettingsAndToastsOthers() throws Exception {
        server = Host.server("+393331112222");
        Device.setUp(ME, null, BOOK);
        MainActivity main = Host.start();
        assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.action_refresh));
        assertEquals(1, Host.rows(main).size());

        // Carla's number registers itself as another phone would, so the refresh finds a second
        // account.
        Host.post(server, "cmd=hello&me=3479998888&contacts=");
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_refresh));
        Host.settle(() -> Host.rows(main).size() == 2);
        assertArrayEquals(new String[]{"Carla", "3479998888"}, Host.rows(main).get(1));

        assertTrue(shadowOf(main).clickMenuItem(R.id.settings));
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileSettings.class.getName(), settings.getComponent().getClassName());
        // The settings intent carries the profile page URL for ME in EXTRA_MESSAGE.
        assertEquals(server.url() + "mobile.php?cmd=profile_settings&me=" + ME, settings.getStringExtra(MainActivity.EXTRA_MESSAGE));

        // An item without its own action raises a toast that names its id.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals("Item clicked: " + android.R.id.home, ShadowToast.getTextOfLatestToast());
    }
}
