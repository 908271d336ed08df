/*
 * Broadcasts intents to receivers registered in this same process. One shared instance keeps a
 * list of receiver and filter pairs. sendBroadcast tests the intent against each filter while
 * holding the instance lock, and queues each matching receiver's onReceive on the main looper.
 * Delivery therefore happens after sendBroadcast returns, in registration order.
 */
package com.cynovio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Broadcasts intents inside this process only. Receivers whose filter matches get the intent on
 * the main thread.
 */
public final class LocalBroadcastManager {
    /**
     * Created on the first getInstance call; that call's context decides the application context
     * for the life of the process.
     */
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null) {
            // Keeping the application context rather than the caller's means the singleton never
            // holds on to an Activity.
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        registrations.add(new Registration(receiver, filter));
    }

    /**
     * Compares by identity and removes every registration of the receiver. Walking from the end
     * keeps removals from shifting entries that are still to be visited.
     */
    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            if (registrations.get(i).receiver == receiver) {
                registrations.remove(i);
            }
        }
    }

    public synchronized boolean sendBroadcast(final Intent intent) {
        boolean matched = false;
        for (final Registration registration : registrations) {
            // A negative result from IntentFilter.match means no match. With resolve set to false,
            // only the type already on the intent is compared.
            if (registration.filter.match(appContext.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0) {
                matched = true;
                // The runnable holds the registration it matched, so the receiver still gets this
                // intent if it is unregistered before the post runs.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        registration.receiver.onReceive(appContext, intent);
                    }
                });
            }
        }
        // True if at least one filter matched, even though no receiver has run yet.
        return matched;
    }

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }
}
