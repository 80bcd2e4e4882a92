/*
 * Single shared collector that keeps per-thread timers in memory and stores per-metric counts and
 * timings as MetricSet JSON in the MetricData preferences. startTimer and endTimer pair up by name
 * and thread under a semaphore. updateMetric and updateMetricTime lazily load config and prefs,
 * take a MetricSet from the cache or prefs, roll it over, record the value and write it back.
 * getReport reads every stored set, rolls each to a single bucket and returns its values as
 * strings.
 */
package com.dorrotro.android.client.metrics;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;

/**
 * Tabulator is a lightweight metrics collection and management tool. It provides per-thread timers
 * and per-key counters and timings, stored in shared preferences and reported per time unit.
 */

public class Tabulator {

    /**
     * Created lazily by getInstance.
     */
    private static Tabulator instance;

    public static final String TAG = Tabulator.class.getSimpleName();

    public static final String PREF_NAME = "MetricData";

    public static final String KEY_UNIT = "unit";
    /**
     * Guards only startTimes. metricSets, config and prefs are used without it.
     */
    private final Semaphore lock = new Semaphore(1);

    private static class Config {
        /**
         * Stays DAY when the config cannot be read.
         */
        final MetricSet.TimeUnit unit = MetricSet.TimeUnit.DAY;
    }

    /**
     * The key joins the metric name and the thread id: "login" on thread 12 becomes "login12", so
     * each thread times independently.
     */
    private final Map<String, Long> startTimes = new TreeMap<>();
    /**
     * Caches every loaded set, so later updates build on the in-memory copy rather than rereading
     * prefs.
     */
    private final HashMap<String, MetricSet> metricSets = new HashMap<>();

    /**
     * Null until the first loadConfig call, which also assigns prefs.
     */
    private Config config;
    private SharedPreferences prefs;

    private Tabulator() {
    }

    public long endTimer(String key) {

        // -1 means no matching timer was running or the lock wait was interrupted.
        long delta = -1;
        String threadLocalKey = key + Thread.currentThread().getId();
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            Logger.w(TAG, "Failed to acquire the semaphore");
            return delta;
        }
        try {
            if (startTimes.containsKey(threadLocalKey)) {
                // Removing the start time stops the timer, so a repeated endTimer returns -1.
                delta = System.currentTimeMillis() - startTimes.remove(threadLocalKey);
            }
        } finally {
            lock.release();
        }

        if (delta != -1) {
            Logger.i(TAG, String.format(Locale.getDefault(), "%s: %dms", key, delta));
        }
        return delta;
    }

    public JsonObject getReport(Context context) {

        loadConfig(context);

        JsonObject json = new JsonObject();
        json.addProperty(KEY_UNIT, config.unit.label);

        @SuppressWarnings("unchecked")
        Map<String, String> values = (Map<String, String>) prefs.getAll();

        for (Map.Entry<String, String> entry: values.entrySet()) {
            MetricSet metricSet = new Gson().fromJson(entry.getValue(), MetricSet.class);
            if (metricSet == null) continue;

            // One bucket means each report holds only the current period. A set from an earlier
            // period resets to one empty bucket and is saved.
            if (metricSet.rollOver(1, config.unit)) {
                saveMetricSet(entry.getKey(), metricSet);
            }

            // A count of 3 is reported as "[3]".
            json.addProperty(entry.getKey(), Arrays.toString(metricSet.getValues()));
        }

        return json;
    }

    public void startTimer(String key) {

        String threadLocalKey = key + Thread.currentThread().getId();

        try {
            lock.acquire();
        } catch (InterruptedException e) {
            Logger.w(TAG, "Failed to acquire the semaphore");
            return;
        }

        boolean timerRunning;
        try {
            timerRunning = startTimes.containsKey(threadLocalKey);
            // A second start on the same key and thread keeps the first start time.
            if (!timerRunning) startTimes.put(threadLocalKey, System.currentTimeMillis());
        } finally {
            lock.release();
        }

        Logger.i(TAG, String.format(Locale.getDefault(), "%s: %s", key, timerRunning ? "skipped (recursion?)" : "..."));
    }

    public void updateMetric(Context context, String metricId, long value) {
        loadConfig(context);

        MetricSet metricSet = getMetricSet(metricId);
        metricSet.record(value);
        prefs.edit().putString(metricId, metricSet.toString()).apply();
    }

    public void updateMetricTime(Context context, String metricId) {
        // Records only when a matching startTimer ran on this thread.
        long value = endTimer(metricId);

        if (value != -1) {
            updateMetric(context, metricId, value);
        }
    }

    public static synchronized Tabulator getInstance() {
        if (instance == null) {
            instance = new Tabulator();
        }

        return instance;
    }

    private void loadConfig(Context context) {
        // Runs once per instance. Later Context arguments do not change config or prefs.
        if (config != null) return;

        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        JsonElement je = AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.metricConfig);
        // If Gson returns null, the default Config below is used.
        config = new Gson().fromJson(je, Config.class);

        if (config == null) {
            config = new Config();
        }

    }

    public void updateMetric(Context context, String metricId) {
        loadConfig(context);

        MetricSet metricSet = getMetricSet(metricId);

        metricSet.increment();
        prefs.edit().putString(metricId, metricSet.toString()).apply();
    }

    private MetricSet getMetricSet(String metricId) {
        MetricSet metricSet;
        if (metricSets.containsKey(metricId)) {
            metricSet = metricSets.get(metricId);
        } else {
            // When nothing usable is stored, a fresh set with one empty bucket is created.
            metricSet = new Gson().fromJson(prefs.getString(metricId, ""), MetricSet.class);
            if (metricSet == null) {
                metricSet = new MetricSet();
            }
            metricSets.put(metricId, metricSet);
        }

        // Every caller runs loadConfig first, which sets config.
        Objects.requireNonNull(config);
        // Rolls over before returning, so the caller's record or increment lands in the current
        // period's bucket.
        if (metricSet.rollOver(1, config.unit)) {
            prefs.edit().putString(metricId, metricSet.toString()).apply();
        }

        return metricSet;
    }

    private void saveMetricSet(String metricId, MetricSet metricSet) {
        prefs.edit().putString(metricId, metricSet.toString()).apply();
    }
}
