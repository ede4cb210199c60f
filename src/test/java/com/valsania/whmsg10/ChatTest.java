/*
 * Robolectric tests that drive the chat screen from a tap on the contact list: each test sets up
 * one server account and one matching address-book contact, taps the first row, and builds the
 * Chat activity from the intent that tap started. The helpers reach the chat's WebView through its
 * recording shadow, both to read what the chat posted or loaded and to get the object registered
 * as the page's "external" bridge, which the tests call directly as the page would. Upload
 * outcomes are read back from the javascript: URLs loaded into the view, and downloads from the
 * requests queued in the shadow DownloadManager.
 */
package com.valsania.whmsg10;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import whmsg.stubs.ChatServer;
import whmsg.stubs.Device;
import whmsg.stubs.PickedFiles;
import whmsg.stubs.RecordingWebView;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private static final String ME = "+393330000000";
    private ChatServer server;
    private MainActivity main;

    @Before
    public void startApp() throws Exception {
        // The server's one account is the same number as the single contact set up next, so that
        // contact gets a row to tap.
        server = Host.server("+393331112222");
        Device.setUp(ME, null, "Anna Rossi", "+39 333-111 2222");
        main = Host.start();
    }

    @After
    public void stopServer() {
        // Runs after each test, whichever way it ended, so no server is left running into the next
        // test.
        server.stop();
    }

    /** A tap on the contact's row, and the chat that it starts. */
    private ActivityController<Chat> tapContact() {
        // Clicking position 0 makes MainActivity start an intent; the chat is built from that
        // intent and taken through create, start and resume by setup(), so it sees the same extras
        // a real tap gives.
        ListView list = main.findViewById(R.id.listView1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        return Robolectric.buildActivity(Chat.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    private static RecordingWebView web(Chat chat) {
        // Shadow.extract returns the shadow bound to the chat's WebView, a RecordingWebView that
        // keeps what the chat posted, loaded and registered.
        return Shadow.extract(chat.findViewById(R.id.webView1));
    }

    private static Chat.JS_Interface external(Chat chat) {
        // The chat registers its bridge under the name "external"; the cast fails if an object of
        // another type was registered there.
        return (Chat.JS_Interface) web(chat).getJavascriptInterface("external");
    }

    /** The page's displayUpldProgress calls so far, their JavaScript string escapes read back. */
    private static List<String> uploadProgress(Chat chat) {
        Pattern escape = Pattern.compile("\\\\u([0-9a-f]{4})");
        return web(chat).loadedUrls.stream().filter(u -> u.startsWith("javascript:displayUpldProgress("))
                .map(u -> escape.matcher(u).replaceAll(m -> Matcher.quoteReplacement(
                        String.valueOf((char) Integer.parseInt(m.group(1), 16)))))
                .collect(Collectors.toList());
    }

    // The chat page for the tapped contact, its spinner, subtitle, pause/resume and error page
    @Test
    public void tapOnContactOpensItsChat() throws Exception {
        // setup() has already run onCreate, so the chat form was posted before any check below.
        ActivityController<Chat> controller = tapContact();
        Chat chat = controller.get();
        assertEquals("Anna Rossi", chat.getTitle());
        RecordingWebView web = web(chat);
        assertEquals(server.url() + "mobile.php", web.postedUrl);
        // postedData is the URL-encoded body: '+' becomes %2B and the space in the name %20.
        String form = new String(web.postedData, UTF_8);
        assertEquals("cmd=chat&from=%2B393330000000&to=%2B393331112222&destName=Anna%20Rossi", form);
        // Sending the same form to the server must give back a chat page titled with the contact's
        // name.
        assertTrue(Host.post(server, form).contains("<title>Anna Rossi</title>"));

        WebView view = (WebView) chat.findViewById(R.id.webView1);
        View spinner = chat.findViewById(R.id.progressBar1);
        // The client's callbacks are called by hand; onPageStarted shows the spinner and the
        // loading subtitle.
        web.getWebViewClient().onPageStarted(view, web.postedUrl, null);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals("Caricamento chat...", chat.getSupportActionBar().getSubtitle());
        // The view gets a 16x16 favicon before onPageFinished runs, after which the spinner is
        // gone and the subtitle changes.
        web.setFavicon(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        web.getWebViewClient().onPageFinished(view, web.postedUrl);
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals("whMsg Chat", chat.getSupportActionBar().getSubtitle());

        // Pausing and resuming the activity each load a javascript: URL that calls the page
        // handler of the same name.
        controller.pause();
        assertEquals("javascript:onPauseFn();", web.getLastLoadedUrl());
        controller.resume();
        assertEquals("javascript:onResumeFn();", web.getLastLoadedUrl());

        // Error code -2 is WebViewClient.ERROR_HOST_LOOKUP; the chat answers it by loading inline
        // data that holds the connection-error text.
        web.getWebViewClient().onReceivedError(view, -2, "host unreachable", web.postedUrl);
        assertTrue(web.getLastLoadData().data.contains("Errore di connessione!"));
    }

    // The bridge that the page calls as window.external
    @Test
    public void pageBridgeOpensLinksTogglesActionBarAndCloses() {
        Chat chat = tapContact().get();
        Chat.JS_Interface external = external(chat);
        // openLink starts an ACTION_VIEW intent that carries the URL as its data.
        external.openLink("http://example.org/a");
        Intent link = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://example.org/a", link.getDataString());
        // a link to another site leaves the WebView, and so the bridge, for an app that opens it
        WebViewClient client = web(chat).getWebViewClient();
        WebView view = (WebView) chat.findViewById(R.id.webView1);
        // false keeps the server's own page inside the WebView; true means the chat started an
        // activity for the URL itself.
        assertFalse(client.shouldOverrideUrlLoading(view, server.url() + "mobile.php?cmd=chat"));
        assertTrue(client.shouldOverrideUrlLoading(view, "http://example.org/b"));
        assertEquals("http://example.org/b", shadowOf(chat).getNextStartedActivity().getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        external.openLink("nothing://here");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Impossibile aprire il link."));
        external.toastText("ciao");
        assertEquals("ciao", ShadowToast.getTextOfLatestToast());

        // shActionbar takes "hide" or "show" and changes only the bar.
        external.shActionbar("hide");
        assertFalse(Host.barShown(chat));
        external.shActionbar("show");
        assertTrue(Host.barShown(chat));
        // fullScreen("yes") both hides the bar and sets FLAG_FULLSCREEN on the window; "no" undoes
        // both.
        external.fullScreen("yes");
        assertFalse(Host.barShown(chat));
        assertNotEquals(0, chat.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        external.fullScreen("no");
        assertTrue(Host.barShown(chat));
        assertEquals(0, chat.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // forceClose finishes the chat activity.
        external.forceClose();
        assertTrue(chat.isFinishing());
    }

    // The chosen file reaches the server byte for byte, though its stream reports fewer
    // bytes available than it holds, and the page is told how it went
    @Test
    public void attachmentIsUploadedAndThePageTold() throws Exception {
        Chat chat = tapContact().get();
        // The page asks for an attachment, so the chat starts a chooser for content.
        external(chat).upldAttachment();
        // Six bytes including 0, 0xff and a newline, so any text conversion or truncation of the
        // upload would change them.
        byte[] data = {0, 1, 2, (byte) 0xff, '\n', '_'};
        Uri foto = PickedFiles.add("foto", "image/png", data);
        // available() always returns 1, fewer than the six bytes held, so a reader that sized its
        // read by available() would send a short file.
        shadowOf(chat.getContentResolver()).registerInputStream(foto, new ByteArrayInputStream(data) {
            @Override
            public synchronized int available() {
                return 1;
            }
        });
        // The intent handed back is the one the chat asked with; it must be an ACTION_GET_CONTENT
        // request.
        Intent asked = Host.choose(chat, foto);
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        // Both progress calls, the start and the end, must have reached the page before the checks
        // below.
        Host.settle(() -> uploadProgress(chat).size() == 2);

        // The download URL carries foto.png: the picked name foto with the png extension of its
        // image/png type.
        String url = server.url() + "mobile.php?cmd=download_0_foto.png";
        // First argument 1 marks the upload as started and gives the file name; 0 marks it
        // finished and gives the URL to fetch it from.
        assertEquals("javascript:displayUpldProgress(1,'foto.png');", uploadProgress(chat).get(0));
        assertEquals("javascript:displayUpldProgress(0,'" + url + "');", uploadProgress(chat).get(1));
        // Fetching that URL must return the same six bytes that were picked.
        assertArrayEquals(data, new URL(url).openStream().readAllBytes());
    }

    // A name that ends in its extension keeps it, an unknown type lends its subtype, no type
    // gives "[unknown]", a cancel sends nothing
    @Test
    public void attachmentNamesAndCancelledChooser() throws Exception {
        Chat chat = tapContact().get();
        external(chat).upldAttachment();
        Host.choose(chat, PickedFiles.add("doc.pdf", "application/pdf", new byte[]{1}));
        // Each upload adds two progress calls, so the starts of the first, second and third
        // uploads sit at indices 0, 2 and 4.
        Host.settle(() -> uploadProgress(chat).size() == 2);
        external(chat).upldAttachment();
        // application/x-whmsg-notes gives no known extension, so the part after the slash is
        // appended: notes.x-whmsg-notes.
        Host.choose(chat, PickedFiles.add("notes", "application/x-whmsg-notes", new byte[]{2}));
        Host.settle(() -> uploadProgress(chat).size() == 4);
        assertEquals("javascript:displayUpldProgress(1,'doc.pdf');", uploadProgress(chat).get(0));
        assertEquals("javascript:displayUpldProgress(1,'notes.x-whmsg-notes');", uploadProgress(chat).get(2));
        external(chat).upldAttachment();
        Host.choose(chat, PickedFiles.add("memo", null, new byte[]{3}));
        Host.settle(() -> uploadProgress(chat).size() == 6);
        assertEquals("javascript:displayUpldProgress(1,'memo.[unknown]');", uploadProgress(chat).get(4));

        external(chat).upldAttachment();
        // A null choice cancels; the 300 ms sleep and a final settle give any upload started by
        // mistake time to show, and the count must stay at six.
        Host.choose(chat, null);
        Thread.sleep(300);
        Host.settle();
        assertEquals(6, uploadProgress(chat).size());
    }

    // Downloads go to Downloads under the URL's last "_" part, else "noname.download"
    @Test
    public void downloadIsSavedUnderTheLastPartOfItsUrl() {
        Chat chat = tapContact().get();
        DownloadListener listener = web(chat).getDownloadListener();
        String url = server.url() + "mobile.php?cmd=download_0_foto.png";
        // The first URL ends in download_0_foto.png, whose last "_" part is foto.png; the second
        // has no "_" at all, so it falls back to noname.download.
        listener.onDownloadStart(url, "whMsg", null, "image/png", 6);
        listener.onDownloadStart(server.url() + "file.bin", "whMsg", null, "application/octet-stream", 1);

        // Each onDownloadStart queues one request in the system DownloadManager, read here through
        // its shadow.
        ShadowDownloadManager downloads = shadowOf(chat.getSystemService(DownloadManager.class));
        assertEquals(2, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest first = shadowOf(downloads.getRequest(0));
        assertEquals(url, first.getUri().toString());
        assertTrue(first.getDestination().getPath().endsWith("/Download/foto.png"));
        assertTrue(shadowOf(downloads.getRequest(1)).getDestination().getPath().endsWith("/Download/noname.download"));
    }
}
