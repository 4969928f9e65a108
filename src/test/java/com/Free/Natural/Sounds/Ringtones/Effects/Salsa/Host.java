package com.Free.Natural.Sounds.Ringtones.Effects.Salsa;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs services the way the host does, and records the local broadcasts they send. */
final class Host {
    private Host() { }

    /** The local broadcasts with these actions, in the order they are sent. */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { received.add(intent); }
        }, filter);
        return received;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) actions.add(intent.getAction());
        return actions;
    }

    /** Creates the IntentService, hands it the intent, destroys it, and delivers what it sent. */
    static void run(Class<? extends IntentService> type, Intent intent) throws Exception {
        ServiceController<? extends IntentService> controller = Robolectric.buildService(type, intent).create();
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(controller.get(), intent);
        controller.destroy();
        idle();
    }

    /** Runs every service started so far, and those they start in turn; returns how many ran. */
    static int runStartedServices() throws Exception {
        idle();
        int count = 0;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; count++) {
            run(Class.forName(next.getComponent().getClassName()).asSubclass(IntentService.class), next);
        }
        return count;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Delivers main-thread work until the condition holds, as background tasks finish. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            if (condition.call()) return;
        }
        fail("condition not reached");
    }
}
