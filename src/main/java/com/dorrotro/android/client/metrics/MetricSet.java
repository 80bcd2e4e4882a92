/*
 * Keeps one metric as a list of per-period buckets, newest at index 0, and serializes itself to
 * JSON with Gson. Counters call increment and timings call record, and record also switches
 * getValues from counts to average milliseconds. rollOver inserts empty buckets when the current
 * time falls in a later period than periodStartMillis.
 */
package com.dorrotro.android.client.metrics;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Calendar;

@SuppressWarnings("ALL")
public class MetricSet {

    enum TimeUnit {
        DAY("daily"), WEEK("weekly"), MONTH("monthly");

        final String label;

        TimeUnit(String label) {
            this.label = label;
        }
    }

    public static final long DAY_IN_MILIS = 1000L * 60 * 60 * 24;
    private final ArrayList<Metric> buckets = new ArrayList<>();
    private boolean timed = false;
    /**
     * Marks the current period. It is set at construction, reset to now on each roll-over and
     * restored by Gson when loaded from JSON.
     */
    private long periodStartMillis = Calendar.getInstance().getTimeInMillis();

    MetricSet() {
        buckets.add(new Metric());
    }

    /**
     * For a timed bucket with count 4 and totalMillis 1000 the value is 250. A bucket with count 0
     * yields 0 instead of dividing by zero.
     */
    long[] getValues() {
        long[] values = new long[buckets.size()];
        for (int i = 0; i < values.length; i++) {
            if (timed) {
                values[i] = buckets.get(i).count != 0 ? buckets.get(i).totalMillis / buckets.get(i).count : 0;
            } else {
                values[i] = buckets.get(i).count;
            }
        }

        return values;
    }

    void increment() {
        buckets.get(0).count++;
    }

    public JsonElement toJson() {
        return new Gson().toJsonTree(this);
    }

    @NonNull
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    void record(long millis) {
        buckets.get(0).count++;
        buckets.get(0).totalMillis += millis;
        // timed is never reset, so once a timing is recorded every bucket reports an average.
        timed = true;
    }

    boolean rollOver(int bucketNumber, TimeUnit time) {
        long now = System.currentTimeMillis();

        // Compares period indices, not elapsed time. A call one minute after midnight UTC still
        // counts as one new DAY period.
        int periods = periodIndex(now, time) - periodIndex(periodStartMillis, time);
        if (periods == 0) return false;

        // With bucketNumber 1 and periods 2, all history is dropped and one empty bucket remains.
        if (periods >= bucketNumber) {
            buckets.clear();
            buckets.add(new Metric());
        } else {
            // With bucketNumber 3, three buckets and periods 1, one empty bucket is inserted at
            // the front and the oldest is trimmed, keeping the size at 3.
            for (int i = 0; i < periods; i++) {
                buckets.add(0, new Metric());
                if (buckets.size() > bucketNumber) {
                    buckets.remove(buckets.size()-1);
                }
            }
        }

        // Set to now rather than to the period boundary, which is enough because only period
        // indices are compared.
        periodStartMillis = now;

        return true;
    }

    private int periodIndex(long timeInMillis, TimeUnit timeUnit) {
        switch (timeUnit) {
            case DAY:
                return (int)(timeInMillis / DAY_IN_MILIS);
            case WEEK:
                // Day 3 maps to (3+3)/7 = 0 and day 4 to (4+3)/7 = 1, so the index changes between
                // those days.
                return (int)((timeInMillis + DAY_IN_MILIS  * 3) / (DAY_IN_MILIS * 7)); //weeks start on Monday (UTC)
            case MONTH:
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(timeInMillis);

                // Uses the default calendar and time zone, unlike DAY and WEEK. Calendar.MONTH is
                // zero-based, so month 0 of 1971 gives index 12.
                return (calendar.get(Calendar.YEAR) - 1970) * 12 + calendar.get(Calendar.MONTH);
        }
        return 0;
    }
}
