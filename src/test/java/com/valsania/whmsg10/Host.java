package com.valsania.whmsg10;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.ActionBarActivity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import whmsg.stubs.ChatServer;

/** Runs the app as the phone does, with Robolectric as the host, on the server and device stand-ins. */
final class Host {
    private Host() {}

    static ChatServer server(String... accounts) throws IOException {
        ChatServer server = new ChatServer(0, accounts);
        System.setProperty("whmsg.server", server.url());
        return server;
    }

    /** What the server answers to a form POST to mobile.php, as another phone or the chat page sends it. */
    static String post(ChatServer server, String form) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(server.url() + "mobile.php").openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper until done, as the background work (AsyncTasks, threads) comes back. */
    static void settle(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for the app");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Until no AsyncTask is running or waiting, and the main looper has nothing left. */
    static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        settle(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** MainActivity from its start, until its contact list has loaded. */
    static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(() -> main.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
        settle();
        return main;
    }

    /** Answers the file chooser that the activity opened last with what the user chose (null: cancelled). */
    static Intent choose(Activity activity, Uri chosen) {
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, chosen == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                chosen == null ? null : new Intent().setData(chosen));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Whether the activity's action bar shows, once its show and hide animations are over. */
    static boolean barShown(ActionBarActivity activity) {
        settle();
        return activity.getSupportActionBar().isShowing();
    }

    /** The list's rows as shown: each row's text1 and text2. */
    static List<String[]> rows(MainActivity main) {
        ListView list = main.findViewById(R.id.listView1);
        List<String[]> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(new String[]{((TextView) row.findViewById(R.id.text1)).getText().toString(),
                    ((TextView) row.findViewById(R.id.text2)).getText().toString()});
        }
        return rows;
    }
}
