/*
 * Holds a process-wide flag that the receiver updates and any thread reads through isAvailable.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Salsa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Keeps the network state the last CONNECTIVITY_CHANGE broadcast told; available until told otherwise.
 */
public class ConnectivityChecker extends BroadcastReceiver {
    /**
     * volatile makes a write from the receiver visible to readers on other threads.
     */
    private static volatile boolean available = true;

    public static boolean isAvailable() { return available; }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // A broadcast without EXTRA_NO_CONNECTIVITY counts as connected.
            available = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        }
    }
}
