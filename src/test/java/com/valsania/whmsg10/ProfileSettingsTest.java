/*
 * Robolectric test of the profile settings screen reached from the settings menu item: it checks
 * the page URL loaded, the title taken from the page, and the bridge's picture upload, cancel and
 * action bar calls. The page HTML is fetched from the server so its title and the upload call it
 * holds can be matched against what the activity does with them.
 */
package com.valsania.whmsg10;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.net.URL;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import whmsg.stubs.ChatServer;
import whmsg.stubs.Device;
import whmsg.stubs.PickedFiles;
import whmsg.stubs.RecordingWebView;

@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {
    private static final String ME = "+393330000000";
    private ChatServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    // From the menu, the profile page; a picture chosen there becomes the one the server serves
    @Test
    public void profilePictureChosenOnTheProfilePage() throws Exception {
        server = Host.server();
        Device.setUp(ME, null, "Anna Rossi", "+39 333-111 2222");
        MainActivity main = Host.start();
        shadowOf(main).clickMenuItem(R.id.settings);
        ProfileSettings settings = Robolectric.buildActivity(ProfileSettings.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // wbr is the activity's WebView field; its shadow records the loaded URLs and the bridge.
        RecordingWebView web = Shadow.extract(settings.wbr);
        String page = server.url() + "mobile.php?cmd=profile_settings&me=" + ME;
        assertEquals(page, web.getLastLoadedUrl());

        String html = new String(new URL(page).openStream().readAllBytes());
        // The title is cut from the fetched HTML, (?s) letting .* cross line breaks, and set on
        // the recording view; onPageFinished then copies it to the activity title.
        web.pageTitle = html.replaceAll("(?s).*<title>(.*)</title>.*", "$1");
        web.getWebViewClient().onPageFinished(settings.wbr, page);
        assertEquals("Profilo whMsg", settings.getTitle());

        String upload = server.url() + "mobile.php?cmd=setaccountpic&me=" + ME;
        assertTrue(html.contains("window.external.upldAttachment('" + upload + "','image/*')"));
        ProfileSettings.JS_Interface external = (ProfileSettings.JS_Interface) web.getJavascriptInterface("external");
        external.upldAttachment(upload, "image/*");
        byte[] picture = new byte[3000];
        // 3000 bytes of (i * 7) mod 256, so the content varies and a truncated or altered upload
        // shows.
        for (int i = 0; i < picture.length; i++) picture[i] = (byte) (i * 7);
        // The chooser intent's type is the filter given to upldAttachment.
        assertEquals("image/*", Host.choose(settings, PickedFiles.add("me.png", "image/png", picture)).getType());
        Host.settle(() -> progress(web).size() == 2);
        assertEquals("javascript:displayUpldProgress(1,'me.png');", progress(web).get(0));
        // The end message names the file and its size, here 3000 byte.
        assertEquals("javascript:displayUpldProgress(0,'Immagine del profilo aggiornata: me.png (3000 byte)');", progress(web).get(1));
        // The server must now serve exactly the picked bytes as ME's account picture.
        assertArrayEquals(picture, new URL(server.url() + "mobile.php?cmd=getaccountpic&to=" + ME).openStream().readAllBytes());

        external.upldAttachment(upload, "image/*");
        // A null choice cancels; after the sleep and settle no third progress call may appear.
        Host.choose(settings, null);
        Thread.sleep(300);
        Host.settle();
        assertEquals(2, progress(web).size());

        external.shActionbar("hide");
        assertFalse(Host.barShown(settings));
        // fullScreen("no") brings back a bar that shActionbar hid.
        external.fullScreen("no");
        assertTrue(Host.barShown(settings));
    }

    private static List<String> progress(RecordingWebView web) {
        // URLs are compared as loaded, with no escape decoding.
        return web.loadedUrls.stream().filter(u -> u.startsWith("javascript:displayUpldProgress(")).collect(Collectors.toList());
    }
}
