/*
 * Robolectric test of the app's start-up of its background service: it builds MainActivity
 * directly, checks that the activity holds a wake lock and asks for ForegroundService, then builds
 * that service from the captured intent and checks its ongoing foreground notification. Destroying
 * the activity must release the wake lock.
 */
package com.valsania.whmsg10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import whmsg.stubs.ChatServer;
import whmsg.stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {
    private ChatServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    // MainActivity keeps the CPU awake while it lives and starts the service, which stays in the foreground
    @Test
    public void startedByMainActivityRunsInForegroundWithOngoingNotification() throws Exception {
        server = Host.server();
        Device.setUp("+393330000000", null, "Anna", "+39 333 1112222");
        // Built here rather than through Host.start so the controller is kept and the activity can
        // be destroyed at the end.
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = activity.get();
        Host.settle();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());
        // Robolectric records a started service without running it, so the test builds it from the
        // captured intent; create() runs onCreate only and onStartCommand is called by hand.
        ServiceController<ForegroundService> controller = Robolectric.buildService(ForegroundService.class, started).create();
        ForegroundService service = controller.get();
        // START_STICKY asks the system to restart the service after it is killed.
        assertEquals(Service.START_STICKY, service.onStartCommand(started, 0, 1));

        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertNotEquals(0, ongoing.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals(R.drawable.ic_stat_white_icon, ongoing.getSmallIcon().getResId());
        // The service must still be in the foreground after its start command.
        assertFalse(shadowOf(service).isForegroundStopped());

        activity.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
