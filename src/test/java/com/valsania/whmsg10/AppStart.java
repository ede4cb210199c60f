package com.valsania.whmsg10;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import whmsg.stubs.ChatServer;
import whmsg.stubs.Device;

/**
 * The app's start, as the phone runs it (not a test: surefire runs it only when named).
 * mvn -q test -Dtest=AppStart -Dme=NUMBER -Dbook="Name=number;..." -Daccounts="number;..."
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // An unset property gives a one-element array holding an empty string, not an empty array.
        String[] accounts = System.getProperty("accounts", "").split(";");
        ChatServer server = Host.server(accounts);
        // Splitting on both ';' and '=' flattens the pairs, so "Anna=+39 333;Bruno=02" becomes
        // {"Anna","+39 333","Bruno","02"}, the alternating name, number form that Device.setUp
        // takes.
        String[] book = System.getProperty("book", "").split("[;=]");
        Device.setUp(System.getProperty("me"), null, book);

        MainActivity main = Host.start();
        System.out.println("server: " + server.url());
        System.out.println("subtitle: " + main.getActionBar().getSubtitle());
        for (String[] row : Host.rows(main)) System.out.println("row: " + row[0] + " | " + row[1].trim());

        View screen = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and native graphics mode makes draw put
        // real pixels into it.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream png = new FileOutputStream("target/whmsg-start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("screen: target/whmsg-start.png");
        server.stop();
    }
}
