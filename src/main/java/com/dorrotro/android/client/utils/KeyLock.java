/*
 * Lets a thread hold exclusive locks on a set of string keys, using one fair semaphore per key in
 * a map shared by all threads. A thread must call activate first; otherwise lock and unlock return
 * without doing anything. lock takes every key's semaphore in sorted order, so threads locking
 * overlapping sets always acquire in the same order and cannot deadlock on each other. unlock
 * releases them all and deactivates the thread, so each activate covers one lock and unlock pair.
 */
package com.dorrotro.android.client.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;

public class KeyLock {
    /**
     * Semaphores held by the current thread: null means inactive, and an empty list means active
     * but holding nothing.
     */
    protected final ThreadLocal<List<Semaphore>> mSemList = new ThreadLocal<>();
    /**
     * Entries are never removed, so the map grows by one semaphore per distinct key ever locked.
     */
    protected final Map<String, Semaphore> mKeyMap = new HashMap<>();
    /**
     * Guards the HashMap, which is not thread-safe; it is held only for the lookup, never while
     * waiting on a key's semaphore.
     */
    protected final Semaphore mLoc = new Semaphore(1, true);
    static final KeyLock instance = new KeyLock();

    protected KeyLock() {
    }

    public void activate() {
        mSemList.set(new ArrayList<>());
    }

    /**
     * A second lock call before unlock throws. The TreeSet drops duplicates and sorts, so
     * ["b","a","b"] acquires a and then b, each once.
     */
    public void lock(List<String> keys) throws InterruptedException {
        final List<Semaphore> semList = mSemList.get();
        if (semList == null) {
            return;
        }
        if (!semList.isEmpty()) {
            throw new IllegalStateException("The list is not empty: " + semList.size());
        }
        TreeSet<String> sorted = new TreeSet<>(keys);
        final List<Semaphore> pending = new ArrayList<>();
        for (String key : sorted) {
            Semaphore sem;
            mLoc.acquire();
            try {
                sem = mKeyMap.get(key);
                if (sem == null) {
                    sem = new Semaphore(1, true);
                    mKeyMap.put(key, sem);
                }
            } finally {
                mLoc.release();
            }
            pending.add(sem);
        }
        // If interrupted partway, the semaphores already acquired remain in the list, and unlock
        // still releases them.
        for (Semaphore sem : pending) {
            sem.acquire();
            semList.add(sem);
        }
    }

    public void unlock() {
        List<Semaphore> semList = mSemList.get();
        if (semList == null) {
            return;
        }
        for (Semaphore sem : semList) {
            sem.release();
        }
        mSemList.set(null);
    }

    public static KeyLock getInstance() {
        return instance;
    }
}
