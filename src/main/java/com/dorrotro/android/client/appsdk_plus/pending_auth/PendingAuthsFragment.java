package com.dorrotro.android.client.appsdk_plus.pending_auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk_plus.R;
import com.dorrotro.android.client.appsdk_plus.databinding.NnlPendingAuthItemBinding;
import com.dorrotro.android.client.appsdk_plus.databinding.NnlPendingAuthsFragmentBinding;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.UIConfigTags;
import com.dorrotro.android.client.utils.UiConfig;
import com.dorrotro.android.client.utils.ViewWrapper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to show and control the user's pending auth requests.  If this
 * fragment is instantiated via its no-arg constructor, you must instantiate
 * a corresponding {@link PendingAuthsController} and store it in the
 * {@link PendingAuthsViewModel}.  If the constructor that takes a
 * controller is used, the controller will be stored in the ViewModel.
 *
 * <p>To show this fragment:</p>
 *
 * <pre>{@code
 * AppSdkPlusConfig config = new AppSdkPlusConfig("...");
 * SessionData session = ...;
 * PendingAuthsController controller = new PendingAuthsController(config, session, null);
 * Fragment fragment = new PendingAuthsFragment(controller);
 *
 * FragmentManager fm = this.getSupportFragmentManager();
 * FragmentManager.Transaction t = fm.beginTransaction();
 *
 * t.replace(...);
 * t.addToBackStack(null);
 * t.commit();
 * }</pre>
 */
public class PendingAuthsFragment extends BasePendingAuthsFragment {
    private NnlPendingAuthsFragmentBinding binding;
    private final List<PendingAuth> pendingAuths = new ArrayList<>();

    /**
     * Instantiates this fragment without a controller.  The caller must
     * set the controller in the view model.
     */
    public PendingAuthsFragment() {
        this(null);
    }

    /**
     * Instantiates this fragment with a controller.
     * @param controller The controller to save in the view model.
     */
    public PendingAuthsFragment(PendingAuthsController controller) {
        super(controller);
    }

    @Override
    @Nullable
    public final View onCreateView(@NonNull LayoutInflater inflater,
                                   @Nullable ViewGroup container,
                                   @Nullable Bundle savedInstanceState) {
        binding = NnlPendingAuthsFragmentBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        new ViewWrapper(binding.getRoot()).onShow();

        mModel.getPendingAuthsLiveData().observe(getViewLifecycleOwner(), this::renderResult);
        mModel.getApproveCompletedLiveData().observe(getViewLifecycleOwner(), (result) -> {
            // Only a non-null message is toasted; a completion without one shows nothing.
            if (result.second != null) {
                Toast.makeText(getContext(), result.second, Toast.LENGTH_SHORT).show();
            }
        });
        mModel.getRejectCompletedLiveData().observe(getViewLifecycleOwner(), (result) -> {
            if (result.second != null) {
                Toast.makeText(getContext(), result.second, Toast.LENGTH_SHORT).show();
            }
        });

        // If this is the first time we get to onViewCreated, ask the controller
        // to load all pending auths.
        if (savedInstanceState == null) {
            // savedInstanceState is null only on first creation. On recreation the observers above
            // get the LiveData's last value again, so no reload is requested.
            mController.onRefresh(this.getContext(), mModel);
        }
    }

    private void renderResult(PendingAuthsViewModel.PendingAuthResult result) {
        // A failed result still falls through to render its list; a null list shows the empty text
        // like an empty one.
        if (result.resultType != ResultType.SUCCESS) {
            Toast.makeText(getContext(),
                result.message,
                Toast.LENGTH_SHORT).show();
        }

        List<PendingAuth> list = result.pendingAuths;
        // Clearing first matters because any adapter already set holds this same list, so it
        // empties as soon as a result arrives, whatever branch follows.
        pendingAuths.clear();

        // Show the empty list message if needed.
        if (list == null || list.isEmpty()) {
            binding.emptyText.setVisibility(View.VISIBLE);

            // The current adapter (if any) shares the now-empty dataset.
            RecyclerView.Adapter<?> current = binding.pendingAuthsList.getAdapter();
            if (current != null) {
                current.notifyDataSetChanged();
            }
        } else {
            binding.emptyText.setVisibility(View.GONE);

            // Update the underlying dataset and set a new adapter.
            pendingAuths.addAll(list);

            // The adapter wraps the fragment's own list rather than a copy, so later clears and
            // refills of pendingAuths are what it displays.
            PendingAuthsAdapter adapter = new PendingAuthsAdapter(pendingAuths);
            binding.pendingAuthsList.setAdapter(adapter);
        }
    }

    class PendingAuthsAdapter extends RecyclerView.Adapter<PendingAuthsAdapter.ViewHolder> {
        private final List<PendingAuth> items;

        public PendingAuthsAdapter(List<PendingAuth> items) {
            this.items = items;
        }

        private void onApproveClick(PendingAuth auth, View view) {
            // The controller receives only the auth's rawData plus the host activity and view
            // model; its outcome arrives through the approve LiveData observed in onViewCreated.
            mController.onApprovePendingAuth(
                PendingAuthsFragment.this.getActivity(),
                mModel,
                auth.rawData
            );
        }

        private void onRejectClick(PendingAuth auth, View view) {
            // Same as approve, with the result delivered through the reject LiveData.
            mController.onRejectPendingAuth(
                PendingAuthsFragment.this.getActivity(),
                mModel,
                auth.rawData
            );
        }

        @Override
        @NonNull
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            NnlPendingAuthItemBinding binding =
                NnlPendingAuthItemBinding.inflate(inflater);
            return new ViewHolder(binding);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
            ViewWrapper view = new ViewWrapper(viewHolder.binding.getRoot());
            view.onShow();

            PendingAuth item = items.get(position);

            // Title section -- either the transaction text (if any) or
            // the default title.
            if (item.title != null) {
                String title = UiConfig.getText(
                    getContext(), UIConfigTags.LEVELS_PENDING_AUTHS_VIEW,
                    "pending_auth_transaction_text_prefix",
                    R.string.nnl_appsdk_plus_transaction_text_prefix
                );
                // The prefix and the transaction text are joined with no separator, so any spacing
                // must come from the prefix string.
                title += item.title;
                viewHolder.binding.title.setText(title);
            } else {
                String title = UiConfig.getText(
                    getContext(), UIConfigTags.LEVELS_PENDING_AUTHS_VIEW,
                    "pending_auth_request_to_sign_in",
                    R.string.nnl_appsdk_plus_request_to_sign_in
                );
                viewHolder.binding.title.setText(title);
            }

            // Show the remaining time.
            String remainingTime = UiConfig.getText(
                getContext(), UIConfigTags.LEVELS_PENDING_AUTHS_VIEW,
                "pending_auth_remaining_time_prefix",
                R.string.nnl_appsdk_plus_remaining_time
            );
            viewHolder.binding.remainingTime.setText(
                getRemainingTimeText(remainingTime, item.remainingTime)
            );

            // If there is a push status code, show it.
            if ("4000".equals(item.statusCode) && item.deviceInfo != null) {
                String statusPrefix = UiConfig.getText(
                    getContext(), UIConfigTags.LEVELS_PENDING_AUTHS_VIEW,
                    "pending_auth_push_status_prefix",
                    R.string.nnl_appsdk_plus_status
                );
                viewHolder.binding.statusCode.setVisibility(View.VISIBLE);
                viewHolder.binding.statusCode.setText(
                    MessageFormat.format(statusPrefix, item.deviceInfo)
                );
            }

            // Finally, wire up the buttons.
            viewHolder.binding.approveButton.setOnClickListener(v -> PendingAuthsAdapter.this.onApproveClick(item, v));
            viewHolder.binding.rejectButton.setOnClickListener(v -> PendingAuthsAdapter.this.onRejectClick(item, v));
        }

        @Override
        public int getItemCount() {
            // The count follows the shared list, so it drops to zero when renderResult clears it.
            return items.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            final NnlPendingAuthItemBinding binding;

            public ViewHolder(@NonNull NnlPendingAuthItemBinding viewBinding) {
                super(viewBinding.getRoot());
                this.binding = viewBinding;
            }
        }
    }

    /**
     * Converts milliseconds to whole minutes and leftover seconds, dropping sub-second remainders.
     * For example, "125500" gives 125 s, formatted as 2 minutes and 5 seconds. Null or non-numeric
     * input makes Long.parseLong throw, and the text falls back to 0 and 0.
     */
    private String getRemainingTimeText(String fmt, String remainingTimeInMillis) {
        try {
            long millis = Long.parseLong(remainingTimeInMillis);
            long seconds = millis / 1000;
            int minutes = (int) (seconds / 60);
            int sec = (int) (seconds % 60);
            // The format receives minutes as argument {0} and seconds as {1}.
            return MessageFormat.format(fmt, minutes, sec);
        } catch (NumberFormatException ex) {
            Logger.e("PendingAuthsFragment", "Failed to parse remaining time", ex);
            return MessageFormat.format(fmt, 0, 0);
        }
    }
}
