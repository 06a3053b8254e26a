/*
 * Syncs module 1 twice from the stub server. It checks that the first sync stores the module's
 * articles and that each sync sends one refresh broadcast and leaves no sync counted as active. It
 * also checks that the second sync adds no duplicates and stores nothing for module 2.
 */
package com.appyet.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.appyet.StubServer;
import com.appyet.context.ApplicationContext;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {

    @Test
    public void moduleSyncStoresItsArticlesOnceAndBroadcastsTheRefresh() throws Exception {
        StubServer.start();
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        AtomicInteger refreshes = new AtomicInteger();
        // Counts every broadcast of the app's refresh action. The receiver is registered as not
        // exported.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshes.incrementAndGet();
            }
        }, new IntentFilter(app.refreshAction), Context.RECEIVER_NOT_EXPORTED);

        // Blocks on the sync's future for up to 30 seconds. Idling the main looper then delivers
        // the queued broadcast before it is counted.
        app.syncManager.syncModule(1, true).get(30, TimeUnit.SECONDS);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        int stored = app.db.getModuleFeedItems(1L, 1000, 0).size();
        assertTrue(stored >= 72);
        assertEquals(1, refreshes.get());
        assertEquals(0, app.getActiveSyncCount());

        app.syncManager.syncModule(1, true).get(30, TimeUnit.SECONDS);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The second sync leaves the stored count unchanged, so articles already stored are not
        // inserted again.
        assertEquals(stored, app.db.getModuleFeedItems(1L, 1000, 0).size());
        assertEquals(2, refreshes.get());
        assertEquals(0, app.db.getModuleFeedItems(2L, 1000, 0).size());
    }
}
