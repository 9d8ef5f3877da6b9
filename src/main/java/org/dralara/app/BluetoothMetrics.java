/*
 * Keeps lifetime Bluetooth exchange counters and timestamps in one private preferences file. Each
 * recorder reads the current values, adds through plus so sums stop at Long.MAX_VALUE instead of
 * wrapping, and writes them back with apply.
 */
package org.dralara.app;

import android.content.Context;
import android.content.SharedPreferences;

/** Persistent Bluetooth transfer counters; sums saturate at Long.MAX_VALUE. */
final class BluetoothMetrics {
    private BluetoothMetrics() {}

    /**
     * Every counter shares this one file, so its name is the storage key for all metrics.
     */
    static SharedPreferences state(Context context) {
        return context.getSharedPreferences("bluetooth-metrics", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized on the class so concurrent read-add-write updates cannot lose increments; apply
     * updates the in-memory values at once, so the next read sees them. The side prefix selects
     * sentPackets or receivedPackets and the matching keys.
     */
    static synchronized void transferred(Context context, boolean sent, int bytes,
            int recordCount, int newCount) {
        SharedPreferences prefs = state(context);
        String side = sent ? "sent" : "received";
        prefs.edit()
                .putLong(side + "Packets", plus(prefs.getLong(side + "Packets", 0), 1))
                .putLong(side + "Bytes", plus(prefs.getLong(side + "Bytes", 0), bytes))
                .putLong(side + "Records", plus(prefs.getLong(side + "Records", 0), recordCount))
                .putLong("newRecords", plus(prefs.getLong("newRecords", 0), newCount))
                .putLong("lastTransfer", System.currentTimeMillis())
                .apply();
    }

    static synchronized void completed(Context context) {
        SharedPreferences prefs = state(context);
        prefs.edit()
                .putLong("successfulExchanges", plus(prefs.getLong("successfulExchanges", 0), 1))
                .putLong("lastSuccessfulExchange", System.currentTimeMillis())
                .apply();
    }

    static synchronized void failed(Context context) {
        SharedPreferences prefs = state(context);
        prefs.edit()
                .putLong("failedExchanges", plus(prefs.getLong("failedExchanges", 0), 1))
                .putLong("lastFailure", System.currentTimeMillis())
                .apply();
    }

    /**
     * Clamps instead of overflowing, e.g. 100 + 20 gives 120, while MAX_VALUE - 5 + 10 gives
     * MAX_VALUE.
     */
    static long plus(long current, long delta) {
        return delta < 0 || current > Long.MAX_VALUE - delta ? Long.MAX_VALUE : current + delta;
    }
}
