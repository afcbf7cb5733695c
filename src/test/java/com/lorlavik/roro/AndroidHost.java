package com.lorlavik.roro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Plays the system's part for the tests: runs the services that the code starts and records
 * the local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AndroidHost {

    Application app;

    @Before
    public void freshBroadcastManager() throws Exception {
        // The support library keeps one manager for the process; a test starts with none, so
        // receivers of an earlier test's services hear nothing of this one.
        final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        this.app = RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idle the main looper until the condition holds or five seconds have passed.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; (i < 500) && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * Run each IntentService that the code started, in order, delivering replies after each.
     */
    void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(this.app).getNextStartedService()) != null)
            this.handle(intent);
    }

    @SuppressWarnings("unchecked")
    Service handle(Intent intent) throws Exception {
        final Class<? extends Service> type =
                (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        final Service service = Robolectric.buildService(type, intent).create().get();
        final Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        idle();
        return service;
    }

    /**
     * Records the local broadcasts of the given actions.
     */
    class Broadcasts extends BroadcastReceiver {
        final List<Intent> received = new ArrayList<>();

        Broadcasts(String... actions) {
            final IntentFilter filter = new IntentFilter();
            for (String action : actions)
                filter.addAction(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(AndroidHost.this.app).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            this.received.add(intent);
        }

        /**
         * @return The last part of each action received, in order.
         */
        List<String> names() {
            idle();
            final List<String> names = new ArrayList<>();
            for (Intent intent : this.received)
                names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            return names;
        }

        Intent last() {
            idle();
            return this.received.get(this.received.size() - 1);
        }
    }
}
