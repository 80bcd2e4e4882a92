/*
 * Reads at least two strings under "DIALOGLIST" and a non-empty title under "DIALOGTITLEID" from
 * the intent extras, and shows them as a title-less list dialog. A tap reports the tapped position
 * through ActivityInOutParams.setResult and finishes. A back press, or a pause once the window is
 * attached, reports -1 and finishes. An optional extra lets the dialog appear over the lock
 * screen.
 */
package com.dorrotro.android.client.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.dynatrace.android.callback.Callback;
import com.dorrotro.android.common.databinding.NnlSelectFromDialogLayoutBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity displays a modal dialog with a list and header and waits for the user to choose an item.
 * When the user chooses an item, it returns the index in the intent result.
 */

public class SelectFromDialogActivity extends FragmentActivity {
    /**
     * Boolean extra. When it is true, ShowWhenLocked.enable runs before any content is set.
     */
    public static final String KEY_SHOW_WHEN_LOCKED = "KEY_SHOW_WHEN_LOCKED";
    /**
     * Set once the window is attached, so onPause only cancels after that point and a pause before
     * attachment leaves the dialog open.
     */
    private boolean attached = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.v("SelectFromDialogActivity", "onCreate");
        if (getIntent().getBooleanExtra(KEY_SHOW_WHEN_LOCKED, false)) {
            ShowWhenLocked.enable(this);
        }
        // Android requires window features to be requested before setContentView, so this line
        // must stay above the inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        NnlSelectFromDialogLayoutBinding binding = NnlSelectFromDialogLayoutBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        new ViewWrapper(binding.getRoot()).onShow();

        ActivityInOutParams.onActivityCreate(this);

        final Bundle bundle = getIntent().getExtras();
        // An activity started without extras cannot build the list and fails at once.
        if (bundle == null) {
            throw new IllegalStateException("Unexpected empty bundle.");
        }

        final ArrayList<String> items = bundle.getStringArrayList("DIALOGLIST");
        Logger.v("SelectFromDialogActivity", "items: " + items);
        // A null, empty or single-item list is rejected with the same "not set" error.
        if (items == null || items.size() < 2) {
            throw new IllegalStateException("DIALOGLIST is not set");
        }

        final String title = bundle.getString("DIALOGTITLEID");
        Logger.v("SelectFromDialogActivity", "title: " + title);
        // A null or empty title is rejected.
        if (title == null || "".equals(title)) {
            throw new IllegalStateException("DIALOGTITLEID is not set");
        }

        binding.dialogHeaderText.setText(title);

        ListAdapter adapter = new ListAdapter(this, com.dorrotro.android.common.R.layout.nnl_select_from_dialog_list_item, items);
        binding.dialogListView.setAdapter(adapter);
        // The finally block keeps the Callback enter/exit calls paired even if onItemClicked
        // throws.
        binding.dialogListView.setOnItemClickListener((parent, view, position, id) -> {
            Callback.onItemClick_enter(view, position);
            try {
                onItemClicked(parent, view, position, id);
            } finally {
                Callback.onItemClick_exit();
            }
        });
    }

    @Override
    public void onAttachedToWindow() {
     super.onAttachedToWindow();
       Logger.i("SelectFromDialogActivity", "onAttachedToWindow");
       attached = true;
    }
    /***
     * Capturing onBack
     */
    @Override
    public void onBackPressed() {
        Logger.i("SelectFromDialogActivity", "onBackPressed called");
        // -1 marks a cancel and cannot be confused with a list position, which is always 0 or
        // more.
        ActivityInOutParams.setResult(this, -1);
        finish();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.i("SelectFromDialogActivity", "onConfigurationChanged called");
    }

    @Override
    protected void onPause() {
        Logger.i("SelectFromDialogActivity", "onPause called");
        super.onPause();
        // Leaving the dialog after it is shown, for example by switching apps, counts as a cancel.
        if (attached) {
            ActivityInOutParams.setResult(this, -1);
            finish();
        }
    }

    private void onItemClicked(AdapterView parent, View view, int position, long id) {
        // position is the zero-based index into the "DIALOGLIST" items, so tapping the second
        // entry returns 1.
        ActivityInOutParams.setResult(this, position);
        finish();
    }

    /**
     * Binds each string to a row inflated from itemLayoutId, and keeps its own reference to items
     * for reading the text.
     */
    private static class ListAdapter extends ArrayAdapter<String> {
        private final Activity activity;
        private final int itemLayoutId;
        private final List<String> items;

        public ListAdapter(@NonNull Activity activity, int itemLayoutId, @NonNull List<String> items) {
            super(activity, itemLayoutId, items);
            this.activity = activity;
            this.itemLayoutId = itemLayoutId;
            this.items = items;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View cachedView, @NonNull ViewGroup parent) {
            View view = cachedView;
            // Rows are inflated, and ViewWrapper.onShow is run, only when no recycled view is
            // passed in. Reused rows just get new text.
            if (cachedView == null) {
                view = activity.getLayoutInflater().inflate(itemLayoutId, parent, false);
                new ViewWrapper(view).onShow();
            }
            // The item layout's root must be a TextView, otherwise this cast throws.
            TextView textView = (TextView) view;
            textView.setText(items.get(position));
            return view;
        }
    }
}
