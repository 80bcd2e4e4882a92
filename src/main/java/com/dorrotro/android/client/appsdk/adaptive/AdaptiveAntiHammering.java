/*
 * Tracks failed attempts per key in a SharedPreferences file named after that key, storing a count
 * and the time of the last recorded failure in epoch seconds. The count sets the state: zero is
 * baseline, one up to below the maximum is probation, and the maximum or more is lockout. Callers
 * check getLockedState first, which also ends an expired lockout, and only then call
 * incrementFailedCount, which throws in lockout. Limits and periods are fields of the single
 * shared instance, so a setter changes behavior for every key.
 */
package com.dorrotro.android.client.appsdk.adaptive;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrotro.android.client.utils.IAntiHammeringCallback;

import java.util.List;

public class AdaptiveAntiHammering {

    protected int mMaxFalseAttempts = 3;
    protected long mProbationPeriod = 0;
    protected long mLockoutPeriod = 0;

    private static AdaptiveAntiHammering instance;
    private final Context context;
    /**
     * Whole seconds since the epoch, the same unit as every period.
     */
    private final IAntiHammeringCallback.ITimeProvider timeProvider = () -> System.currentTimeMillis() /1000L;

    private AdaptiveAntiHammering(Context context, List<AdaptiveMethod> methods) {
        this.context = context;
    }

    private enum State {
        BASELINE,
        PROBATION,
        LOCKOUT
    }

    private State getState(String failsKey) {

        SharedPreferences prefs = context.getSharedPreferences(failsKey, Context.MODE_PRIVATE);
        // With the default maximum of 3, a count of 0 is BASELINE, 1 or 2 is PROBATION, and 3 or
        // more is LOCKOUT.
        int failedAttempts = prefs.getInt("attempts_count", 0);
        if(failedAttempts >= mMaxFalseAttempts){
            return State.LOCKOUT;
        } else if (failedAttempts > 0){
            return State.PROBATION;
        } else {
            return State.BASELINE;
        }
    }

    public long getFailedTime(String failsKey) {
        SharedPreferences prefs = context.getSharedPreferences(failsKey, Context.MODE_PRIVATE);
        // Returns 0 when no failure time has been stored.
        return prefs.getLong("fails_time", 0);
    }

    /**
     * Returns lock period in seconds
     * @param failsKey key for storing failed attempts count and time
     * @return 0 - if not locked
     */
    public long getLockedState(String failsKey) {
        long lockedPeriod = 0;
        if (getState(failsKey) == State.LOCKOUT && mLockoutPeriod != 0) {

            // Remaining lock is the lockout period minus the time since the stored failure; for
            // example, period 60, failure at 1000 and now 1045 give 15.
            lockedPeriod = mLockoutPeriod - (timeProvider.getCurrentTime() - getFailedTime(failsKey));
            // Once the period has passed (now 1070 gives -10), the result is clamped to 0 and the
            // count is reset to zero, which returns the key to baseline.
            if (lockedPeriod <= 0) {
                lockedPeriod = 0;
                setFailedAttempts(0, failsKey);
            }
        } else if (mLockoutPeriod == 0 && getState(failsKey) == State.LOCKOUT) {
            clearFailures(failsKey);
        }
        return lockedPeriod;
    }

    /**
     *
     * @param failsKey key for storing failed attempts count and time
     * @return is locked
     */
    public boolean incrementFailedCount(String failsKey) {
        switch (getState(failsKey)){
            case BASELINE:
                setFailedAttempts(1, failsKey);
                // A maximum of 1 or less makes the very first failure a lockout, which is checked
                // right after the count is written.
                if (getState(failsKey) == State.LOCKOUT) {
                    if (mLockoutPeriod != 0) {
                        // The lockout start is stored for getLockedState. With no lockout period
                        // the failures are cleared instead, but true is still returned for this
                        // attempt.
                        setFailedTime(timeProvider, failsKey);
                    } else {
                        clearFailures(failsKey);
                    }
                    return true;
                }
                // When a probation period is set, the probation window is measured from this first
                // failure.
                if (mProbationPeriod != 0) {
                    setFailedTime(timeProvider, failsKey);
                }
                return false;
            case PROBATION:
                // A window that has passed (strictly longer than the period) restarts the count at
                // 1 from now. With period 30 and a failure at 100, a next failure at 140 gives
                // count 1 at time 140, while one at 120 gives count 2 and keeps time 100.
                if (mProbationPeriod != 0 && (timeProvider.getCurrentTime() - getFailedTime(failsKey)) > mProbationPeriod) {
                    setFailedAttempts(1, failsKey);
                    setFailedTime(timeProvider, failsKey);
                } else {
                    SharedPreferences prefs = context.getSharedPreferences(failsKey, Context.MODE_PRIVATE);
                    int failedAttempts = prefs.getInt("attempts_count", 0);
                    setFailedAttempts(failedAttempts + 1, failsKey);
                }
                // Re-read after the write; apply() updates the in-memory preferences at once, so
                // the new count is seen here.
                State state = getState(failsKey);
                if (state == State.LOCKOUT) {
                    if(mLockoutPeriod != 0){
                        setFailedTime(timeProvider, failsKey);
                    } else {
                        clearFailures(failsKey);
                    }
                    return true;
                }
                return false;
            case LOCKOUT:
                // Reached only when the caller did not clear or wait out the lockout through
                // getLockedState first.
                throw new IllegalArgumentException("Lockout state was not checked");
        }
        return false;
    }

    public void setFailedAttempts(int attempts, String failsKey) {
        SharedPreferences prefs = context.getSharedPreferences(failsKey, Context.MODE_PRIVATE);
        // apply() writes to disk in the background but updates the in-memory values immediately.
        prefs.edit().putInt("attempts_count", attempts).apply();
    }

    public void setFailedTime(IAntiHammeringCallback.ITimeProvider timeProvider, String failsKey) {
        SharedPreferences prefs = context.getSharedPreferences(failsKey, Context.MODE_PRIVATE);
        prefs.edit().putLong("fails_time", timeProvider.getCurrentTime()).apply();
    }

    private void clearFailures(String failsKey) {
        SharedPreferences prefs = context.getSharedPreferences(failsKey, Context.MODE_PRIVATE);
        prefs.edit().remove("attempts_count").apply();
        // With both keys removed, the count and the failure time each read back as 0.
        prefs.edit().remove("fails_time").apply();
    }

    /**
     * Lazily creates one process-wide instance from the application context; later calls ignore
     * their arguments and return that first instance.
     */
    public static synchronized AdaptiveAntiHammering getInstance(Context context, List<AdaptiveMethod> methods) {
        if (instance == null) {
            instance = new AdaptiveAntiHammering(context.getApplicationContext(), methods);
        }
        return instance;
    }

    /**
     * Set lockout period
     * @param lockoutPeriod in seconds
     */
    public void setLockoutPeriod(int lockoutPeriod) {
        this.mLockoutPeriod = lockoutPeriod;
    }

    /**
     * Set maximum number of false attempts before lockout
     * @param maxFalseAttemptsCount max false attempts count
     */
    public void setMaxFalseAttemptsCount(int maxFalseAttemptsCount) {
        this.mMaxFalseAttempts = maxFalseAttemptsCount;
    }

    /**
     * Set probation period in seconds.
     * If a failed attempt happens within the probation period after the last recorded failure, the counter is incremented;
     * otherwise the counter is reset to one and the failure time is updated.
     * @param probationPeriod in seconds
     */
    public void setProbationPeriod(long probationPeriod) {
        this.mProbationPeriod = probationPeriod;
    }
}
