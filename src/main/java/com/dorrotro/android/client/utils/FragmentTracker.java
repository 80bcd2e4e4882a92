package com.dorrotro.android.client.utils;

import android.util.SparseArray;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks fragments having views
 * There are fragments that have no views (non-visual fragments), such fragments can be easily
 * updated. But this class focuses on fragments that have views. There are two lifecycles of such fragments:
 * the fragment itself and its view. The view is created and destroyed whenever fragment goes on and off
 * the backstack, but the fragment is kept alive.
 * If fragment is not updated, everything is fine, the view is kept in the memory. But when fragment
 * is updated, updates has to be posted to the view. There is a potential race condition when the
 * update happens when the view is not yet created or the view is destroyed and not created the
 * new one. So, this class provides a mechanism of postponing updating fragment's view till the view
 * is created.
 */
public class FragmentTracker {
    public interface FragmentUpdater {
        void update(Fragment fragment);
    }

    private static final String tag = FragmentData.class.getSimpleName();

    private static class FragmentData {
        private Fragment fragment;
        private final List<FragmentUpdater> updaters  = new ArrayList<>();

        FragmentData(Fragment fragment) {
            this.fragment = fragment;
        }
    }

    private static final SparseArray<FragmentData> fragments = new SparseArray<>();

    private int nextId = 1;

    private static FragmentTracker instance;

    public void onCreateViewFragment(int id, Fragment f) {
        FragmentData data = fragments.get(id);
        if (data == null)
            fragments.put(id, new FragmentData(f));
        else {
            data.fragment = f;
            for (FragmentUpdater updater : data.updaters)
                updater.update(f);
            data.updaters.clear();
        }
    }

    public void onDetachFragment(int id) {
        FragmentData data = fragments.get(id);
        if (data == null || data.fragment == null)
            Logger.e(tag, "onDetachFragment called multiple times");
        else {
            if (data.fragment.isRemoving())
                fragments.remove(id);
            else
                data.fragment = null;
        }
    }

    public void updateFragment(int id, FragmentUpdater fragmentUpdater) {
        FragmentData data = fragments.get(id);
        if (data == null)
            Logger.w(tag, "Not updating fragment has been permanently deleted");
        else {
            Fragment f = data.fragment;
            if (f == null)
                data.updaters.add(fragmentUpdater);
            else
                fragmentUpdater.update(f);
        }
    }

    public static FragmentTracker getFragmentTracker() {
        if (instance == null)
            instance = new FragmentTracker();
        return instance;
    }

    public int generateFragmentId() {
        return nextId++;
    }
}
