package com.valsania.whmsg10;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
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
