/*
 * Shows a list of registrations fetched through the controller and model, and lets the user rename
 * one, remove one or remove all, each through a confirmation dialog. onViewCreated registers
 * LiveData observers and asks the controller to refresh. Each list result goes through
 * showRegistrations, which sorts the JSON entries, gives duplicate names a number and binds them
 * to a new adapter. Rows that carry a "dpks" array expand into nested rows that have their own
 * rename and remove buttons. The controller reports operation outcomes back through the model's
 * LiveData and an OperationResultObserver, and the fragment shows them as toasts.
 */
package com.dorrotro.android.client.appsdk_plus.management;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk_plus.NetworkConnection;
import com.dorrotro.android.client.appsdk_plus.OperationResultListener;
import com.dorrotro.android.client.appsdk_plus.OperationResultObserver;
import com.dorrotro.android.client.appsdk_plus.R;
import com.dorrotro.android.client.appsdk_plus.RegData;
import com.dorrotro.android.client.appsdk_plus.databinding.NnlAppsdkDpkListItemRowBinding;
import com.dorrotro.android.client.appsdk_plus.databinding.NnlAppsdkListFragmentBinding;
import com.dorrotro.android.client.appsdk_plus.databinding.NnlAppsdkListItemRowBinding;
import com.dorrotro.android.client.appsdk_plus.databinding.NnlRemoveAllRegsConfirmDialogBinding;
import com.dorrotro.android.client.appsdk_plus.databinding.NnlRemoveRegConfirmDialogBinding;
import com.dorrotro.android.client.appsdk_plus.databinding.NnlRenameRegDialogBinding;
import com.dorrotro.android.client.utils.DialogBuilder;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.UIConfigTags;
import com.dorrotro.android.client.utils.UiConfig;
import com.dorrotro.android.client.utils.ViewWrapper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenDeregistrationFragment extends BaseManageFragment
{
    public static final int defaultValue = 0;
    private static final String TAG = "TokenDeregistrationFragment";

    /**
     * Created and added to OperationResultListener in onViewCreated and removed in onDestroy; its
     * LiveData passes each completed operation to the controller's onOpCompleted.
     */
    private OperationResultObserver resultObserver;

    /**
     * Binds top-level registration JSON objects to rows. It holds the same list instance as the
     * fragment's registrations field, so parseRegistrations changes what it shows.
     */
    class RegistrationsListAdapter extends RecyclerView.Adapter<RegistrationsListAdapter.ViewHolder>
    {
        public class ViewHolder extends RecyclerView.ViewHolder
        {
            final NnlAppsdkListItemRowBinding binding;
            /**
             * Decides whether the nested dpk rows are visible. It belongs to the holder rather
             * than to a position, so a recycled holder keeps its last value when it is bound to a
             * different registration.
             */
            boolean expanded = false;

            public ViewHolder(@NonNull NnlAppsdkListItemRowBinding binding)
            {
                super(binding.getRoot());

                this.binding = binding;
                new ViewWrapper(binding.getRoot()).onShow();
            }
        }

        final List<JSONObject> registrations;

        public RegistrationsListAdapter(List<JSONObject> regs)
        {
            registrations = regs;
        }

        @Override
        public int getItemCount()
        {
            return registrations.size();
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int pos)
        {
            getActivity();

            // Uses authenticatorName when it is present and description otherwise. If getString
            // throws, itemName stays "Authenticator" for the dialogs and the row's name text is
            // not set in this bind.
            final JSONObject jsonReg = registrations.get(pos);
            String itemName = "Authenticator";
            final String nameTag = jsonReg.has("authenticatorName")? "authenticatorName" : "description" ;
            try {
                itemName = jsonReg.getString(nameTag);
                holder.binding.listItemName.setText(itemName);
                // tvLastUsed is only written when the key exists, so a row without it keeps
                // whatever text the view already had.
                if(jsonReg.has("lastUsedTimeStamp")){
                    String lastUsed = jsonReg.getString("lastUsedTimeStamp");
                    holder.binding.tvLastUsed.setText(getLastUpdatedTime(lastUsed));
                }
            } catch (JSONException e) {
                Logger.e(TAG, "Problem processing registration list", e);
            }

            // The nested container is cleared first because holders are reused; every bind
            // rebuilds one nested row per dpk entry.
            if (jsonReg.has("dpks"))
            {
                holder.binding.llDpkList.removeAllViews();
                holder.binding.llDpkList.setVisibility(holder.expanded? View.VISIBLE : View.GONE);
                holder.binding.listItemExpandIcon.setVisibility(View.VISIBLE);

                holder.binding.llListHeader.setOnClickListener(view -> toggleExpanded(holder, view));

                try {
                    final JSONArray dpks = jsonReg.getJSONArray("dpks");
                    for (int i = 0; i < dpks.length(); i++) {

                        final NnlAppsdkDpkListItemRowBinding dpkListBinding = NnlAppsdkDpkListItemRowBinding.inflate(getLayoutInflater());
                        new ViewWrapper(dpkListBinding.getRoot()).onShow();
                        // Each dpk entry needs both authenticatorName and lastUsedTimeStamp. A
                        // missing key throws and ends the loop, so the rows already added stay and
                        // the later entries are skipped.
                        final String dpkName = dpks.getJSONObject(i).getString("authenticatorName");
                        dpkListBinding.listItemName.setText(dpkName);

                        dpkListBinding.tvLastUsed.setText(getLastUpdatedTime(dpks.getJSONObject(i).getString("lastUsedTimeStamp")));
                        bindRemoveClick(dpkListBinding.listItemRemoveButton, dpks.getJSONObject(i), dpkName);
                        bindRenameClick(dpkListBinding.listItemRenameButton, dpks.getJSONObject(i), dpkName);
                        // The last nested row hides its delimiter so that no separator is drawn
                        // below the final entry.
                        if (i == dpks.length() - 1) {
                            dpkListBinding.listDpkItemDelimiter.setVisibility(View.GONE);
                        }
                        holder.binding.llDpkList.addView(dpkListBinding.getRoot());
                    }
                }
                catch (JSONException e) {
                    Logger.e(TAG, "Problem processing dpks list", e);
                }
            }
            else {
                holder.binding.llDpkList.removeAllViews();
                holder.binding.llDpkList.setVisibility(View.GONE);
                // INVISIBLE rather than GONE keeps the icon's space, so names line up with rows
                // that can expand.
                holder.binding.listItemExpandIcon.setVisibility(View.INVISIBLE);
            }

            // The outer buttons act on the whole registration object, not on one of its dpk
            // entries.
            bindRemoveClick(holder.binding.listItemRemoveButton, jsonReg, itemName);
            bindRenameClick(holder.binding.listItemRenameButton, jsonReg, itemName);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            return new ViewHolder(NnlAppsdkListItemRowBinding.inflate(inflater));
        }

        /**
         * Flips the flag and swaps the arrow icon. notifyDataSetChanged then rebinds every row,
         * and onBindViewHolder applies the dpk container visibility from the flag.
         */
        private void toggleExpanded(ViewHolder holder, View view)
        {
            holder.expanded = !holder.expanded;
            holder.binding.listItemExpandIcon.setImageResource(holder.expanded? R.drawable.nnl_appsdk_arrow_up : R.drawable.nnl_appsdk_arrow_down);
            notifyDataSetChanged();
        }
    }
    /**
     * Owned by the fragment, refilled by parseRegistrations and shared by reference with the
     * current adapter.
     */
    private final List<JSONObject> registrations = new ArrayList<>();
    private NnlAppsdkListFragmentBinding binding;

    /**
     * Passes null to the base constructor; onViewCreated skips all setup when mController is null.
     */
    public TokenDeregistrationFragment()
    {
        super(null);
    }

    public TokenDeregistrationFragment(ManageRegistrationController controller)
    {
        super(controller);
    }

    /**
     * On a non-success result it only shows a toast, and the list on screen stays as it was. On
     * success it builds a new adapter each time and shows Remove all only when at least one
     * registration exists.
     */
    private void showRegistrations(ManageRegistrationViewModel.ManageRegResultParam data) {
        if (data.resultType != ResultType.SUCCESS) {
            final Context context = getContext();
            Toast.makeText(context, data.resultType.getErrorMessage(context), Toast.LENGTH_SHORT).show();
            return;
        }
        parseRegistrations(data.jsonRegList);

        final RecyclerView.Adapter adapter = new RegistrationsListAdapter(registrations);
        binding.llTokens.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        if (registrations.isEmpty()) {
            binding.btnRemoveAll.setVisibility(View.GONE);
        } else {
            binding.btnRemoveAll.setVisibility(View.VISIBLE);
        }
    }

    private void bindRenameClick(View renameButton, JSONObject jsonReg, String itemName) {
        renameButton.setOnClickListener(v -> showRenameDialog(itemName, jsonReg, v));
    }

    private void showRenameDialog(String tokenName, JSONObject jsonReg, View v) {
        // Disabling the button that opened the dialog stops a second dialog from opening. Cancel
        // and confirm both enable it again.
        v.setEnabled(false);
        final NnlRenameRegDialogBinding binding = NnlRenameRegDialogBinding.inflate(getLayoutInflater());
        new ViewWrapper(binding.getRoot()).onShow();
        binding.etRenameReg.setText(tokenName);
        binding.etRenameReg.setSelection(binding.etRenameReg.getText().length());
        // Confirm starts disabled because the starting text equals the current name, which the
        // watcher treats as invalid.
        binding.btnConfirm.setEnabled(false);
        binding.btnConfirm.setAlpha(0.25f);
        final DialogBuilder dialogBuilder = DialogBuilder.getInstance(getActivity());
        final AlertDialog dialog = dialogBuilder.create(binding.getRoot());
        binding.btnCancel.setOnClickListener(cancelButton -> dismissRenameDialog(v, dialog, cancelButton));
        binding.btnConfirm.setOnClickListener(confirmButton -> confirmRename(binding, jsonReg, v, dialog, confirmButton));

        binding.etRenameReg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                String name = String.valueOf(s);
                // A name is valid when it is not empty, differs from the current name and has at
                // most 64 characters; for example "Phone" becomes valid as "Phone 2". The check
                // uses the raw text, and trimming happens only in confirmRename.
                boolean validName = !name.isEmpty() && !name.equals(tokenName) && name.length() <= 64;
                binding.btnConfirm.setEnabled(validName);
                binding.btnConfirm.setAlpha(validName ? 1.0f : 0.25f);
            }
        });

        dialog.show();
    }

    private void showRemoveAllDialog(View v) {
        v.setEnabled(false);
        final DialogBuilder dialogBuilder = DialogBuilder.getInstance(getActivity());
        // Inflated with the dialog builder's context so that the layout is themed like the dialog
        // that hosts it.
        final NnlRemoveAllRegsConfirmDialogBinding binding = NnlRemoveAllRegsConfirmDialogBinding.inflate(LayoutInflater.from(dialogBuilder.getContext()));
        new ViewWrapper(binding.getRoot()).onShow();
        final AlertDialog dialog = dialogBuilder.create(binding.getRoot());
        binding.btnCancel.setOnClickListener(cancelButton -> dismissRemoveAllDialog(v, dialog, cancelButton));
        binding.btnConfirm.setOnClickListener(confirmButton -> confirmRemoveAll(v, dialog, confirmButton));

        dialog.show();
    }

    private void bindRemoveClick(View removeButton, JSONObject jsonReg, String itemName) {
        removeButton.setOnClickListener(v -> showRemoveDialog(itemName, jsonReg, v));
    }

    /* Presents the remove confirmation dialog
     */
    private void showRemoveDialog(String tokenName, JSONObject jsonReg, View v) {
        // Only the cancel path enables the triggering remove button again; confirmRemove does not
        // touch it.
        v.setEnabled(false);
        final NnlRemoveRegConfirmDialogBinding binding = NnlRemoveRegConfirmDialogBinding.inflate(getLayoutInflater());
        new ViewWrapper(binding.getRoot()).onShow();
        binding.authenticatorName.setText(tokenName);
        final AlertDialog dialog = DialogBuilder.getInstance(getContext()).create(binding.getRoot());
        binding.btnCancel.setOnClickListener(cancelButton -> dismissRemoveDialog(v, dialog, cancelButton));
        binding.btnConfirm.setOnClickListener(confirmButton -> confirmRemove(jsonReg, dialog, confirmButton));

        dialog.show();
    }

    /**
     * Copies the array, sorts it newest first by createdTimeStamp, and renames duplicates before
     * refilling registrations. The comparator returns 0 when either entry lacks the timestamp. A
     * JSONException while reading names stops the loop, so registrations keeps only the entries
     * added before it.
     */
    private void parseRegistrations(JSONArray regArray)
    {
        try
        {
            registrations.clear();
            ArrayList<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < regArray.length(); i++) {
                list.add(regArray.getJSONObject(i));
            }
            Collections.sort(list, (left, right) -> {
                try {
                    final long dateLeft = left.getLong("createdTimeStamp");
                    final long dateRight = right.getLong("createdTimeStamp");
                    //Gets the new ones first.
                    return Long.compare(dateRight,dateLeft);
                } catch (JSONException e) {
                    return 0;
                }
            });
            // Maps each base name to the next number to try. For names [Phone, Phone, Phone] the
            // first stays "Phone", then Phone→2; the second becomes "Phone 2", then Phone→3; the
            // third becomes "Phone 3".
            final HashMap<String, Integer> registrationsMap = new HashMap<>();
            for (JSONObject reg : list)
            {

                int number;
                final String regNameTag = reg.has("authenticatorName") ? "authenticatorName" : "description";
                final String displayName = reg.getString(regNameTag);
                if(registrationsMap.get(displayName) == null){
                    number = 1;
                }
                else{
                    number = registrationsMap.get(displayName);
                }

                final StringBuilder dispName = new StringBuilder().append(displayName).append(" ").append(number);
                // Skips candidates that match an earlier registration's name. With [Phone 2,
                // Phone, Phone], the third entry tries "Phone 2", finds it in the map and becomes
                // "Phone 3".
                while (registrationsMap.containsKey(dispName.toString())) {
                    number++;
                    dispName.delete(0, dispName.length()).append(displayName).append(" ").append(number);
                }

                if (number > 1) {
                    // Changes the JSON object itself, so the numbered name is also what the
                    // controller later receives in jsonReg for remove or rename.
                    reg.put(regNameTag, dispName.toString());
                }
                number = number +1;
                registrationsMap.put(displayName, number);
                registrations.add(reg);
            }
        } catch (JSONException e) {
            Logger.e(TAG, "JSON parsing issue while getting registrations list", e);
        }
    }

    /**
     * Enables the button that opened the dialog again; the clicked view v is not used.
     */
    private static void dismissRemoveDialog(View view, AlertDialog dialog, View v) {
        view.setEnabled(true);
        dialog.dismiss();
    }

    /**
     * With no network the message is shown and the dialog stays open. requireActivity throws
     * IllegalStateException if the fragment is detached.
     */
    private void confirmRemove(JSONObject jsonReg, AlertDialog dialog, View view) {
        if (!NetworkConnection.isNetworkAvailable(getContext())) {
            NetworkConnection.showNetworkUnavailableMessage(getContext());
            return;
        }

        mController.onRemove(requireActivity(), jsonReg, mModel);
        dialog.dismiss();
    }

    private static void dismissRenameDialog(View view, AlertDialog dialog, View v) {
        view.setEnabled(true);
        dialog.dismiss();
    }

    /**
     * The trimmed text becomes the new authenticatorName, which the controller receives together
     * with the original JSON object.
     */
    private void confirmRename(NnlRenameRegDialogBinding binding, JSONObject jsonReg, View view, AlertDialog dialog, View v) {
        final RegData regData = new RegData();
        regData.authenticatorName = binding.etRenameReg.getText().toString().trim();
        mController.onRename(requireActivity(), jsonReg, regData, mModel);
        view.setEnabled(true);
        dialog.dismiss();
    }

    private static void dismissRemoveAllDialog(View view, AlertDialog dialog, View v)
    {
        view.setEnabled(true);
        dialog.dismiss();
    }

    /**
     * Unlike confirmRemove, this path does no network check before calling the controller.
     */
    private void confirmRemoveAll(View view, AlertDialog dialog, View v) {
        view.setEnabled(true);
        mController.onRemoveAll(getActivity(), mModel);
        dialog.dismiss();
    }

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        binding = com.dorrotro.android.client.appsdk_plus.databinding.NnlAppsdkListFragmentBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with addInstance in onViewCreated so that the listener drops this fragment's
        // observer.
        OperationResultListener.removeInstance(resultObserver);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a controller no observers, layout manager or buttons are set up, and the list
        // stays empty.
        if (mController == null) return;

        new ViewWrapper(binding.getRoot()).onShow();
        binding.llTokens.setLayoutManager(new LinearLayoutManager(getContext()));

        resultObserver = new OperationResultObserver();
        OperationResultListener.addInstance(resultObserver);

        // Tied to the view's lifecycle, so observers stop with the view and are registered again
        // on the next onViewCreated; a toast appears only when the pair's second value is
        // non-null.
        mModel.getRemoveResult().observe(getViewLifecycleOwner(), resultPair -> {
            if(resultPair.second != null) {
                final Context context = getContext();

                Toast.makeText(context, resultPair.second, Toast.LENGTH_SHORT).show();
            }
        });

        mModel.getRenameResult().observe(getViewLifecycleOwner(), resultPair -> {
            if(resultPair.second != null) {
                final Context context = getContext();
                Toast.makeText(context, resultPair.second, Toast.LENGTH_SHORT).show();
            }
        });

        mModel.getFidoMethodsLiveData().observe(getViewLifecycleOwner(), this::showRegistrations);

        resultObserver.getLiveData().observe(getViewLifecycleOwner(),
                operationResult -> mController.onOpCompleted(mModel, operationResult));

        // Hidden until showRegistrations receives a non-empty list.
        binding.btnRemoveAll.setVisibility(View.GONE);
        binding.btnRemoveAll.setOnClickListener(v -> showRemoveAllDialog(v));

        // With saved state, the list comes from what the model's LiveData already holds, because
        // LiveData passes its latest value to new observers.
        if (!NetworkConnection.isNetworkAvailable(requireContext()))
            NetworkConnection.showNetworkUnavailableMessage(getContext());
        else if(savedInstanceState == null) // Don't call onRefresh on orientation change.
            mController.onRefresh(mModel);
    }

    /**
     * The value is subtracted from the current time in milliseconds and then divided by 1000, so
     * it is read as epoch milliseconds. Only the largest non-zero unit is returned; for example
     * diff 3,000,000 s gives month 1 and "1 month". It returns "" when there is no context or the
     * text is not a number.
     */
    public String getLastUpdatedTime(String lastUsedTimeStampSeconds) {
        final Context context = getContext();
        if (context == null) return "";
        try {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            long lastUsedTime = Long.parseLong(lastUsedTimeStampSeconds);
            // A timestamp later than now makes diff negative, so every unit check fails and the
            // seconds branch formats a count of zero or less.
            long diff = (currentTime - lastUsedTime) / 1000;
            final long secYear = 31536000L; // 365 days
            final int secMonth = 2592000; // 30 days
            final long secWeek = 604800L;
            final int year =  (int) (diff / secYear);
            // Months are 30-day blocks of what remains after whole years. With diff 90,000 s,
            // month and week are 0 and day is 1, so the hour value is never used.
            final int month = (int) (diff % secYear) / secMonth;
            final int week =  (int) (diff % secYear % secMonth / secWeek);
            final int day =   (int) (diff % secYear % secMonth % secWeek / 86400L);
            final int hour =  (int) (diff % secYear % secMonth % 86400L / 3600L);
            final int minute = (int) (diff % secYear % secMonth % 86400L % 3600L / 60L);
            final int seconde = (int) (diff % secYear % 86400L % 3600L) % 60;
            // A MessageFormat pattern that receives the count as argument 0 and the unit name as
            // argument 1.
            final String prefixText = UiConfig.getText(context, UIConfigTags.LEVELS_MANAGE_REG_VIEW,
                    "last_used_authenticator_format", R.string.last_used_authenticator_format);

            if(year > 0) return formatLastUsed(context, prefixText, year, "year", "years", R.string.year, R.string.years);
            if(month > 0) return formatLastUsed(context, prefixText, month, "month", "months", R.string.month, R.string.months);
            if(week > 0) return formatLastUsed(context, prefixText, week, "week", "week", R.string.week, R.string.weeks);
            if(day > 0) return formatLastUsed(context, prefixText, day, "day", "days", R.string.day, R.string.days);
            if(hour > 0) return formatLastUsed(context, prefixText, hour, "hour", "hours", R.string.hour, R.string.hours);
            if(minute > 0) return formatLastUsed(context, prefixText, minute, "minute", "minutes", R.string.minute, R.string.minutes);
            return formatLastUsed(context, prefixText, seconde, "second", "seconds", R.string.second, R.string.seconds);
        }
        catch (NumberFormatException e){
            Logger.e(TAG, "Failed to identify authenticator last used time", e);
            return "";
        }
    }

    /**
     * Every count other than exactly 1, including 0, takes the plural key. UiConfig resolves that
     * key, falling back to the given string resource, and the result fills argument 1 of the
     * pattern.
     */
    private String formatLastUsed(Context dappContext, String text, int timeNumber, String sgName, String pluralName, int singular, int plural) {
        String name;
        int defaultTranslation;
        if (timeNumber != 1){
            name = pluralName;
            defaultTranslation = plural;
        }
        else{
            name = sgName;
            defaultTranslation = singular;
        }
        final String timeAbrev = UiConfig.getText(dappContext, UIConfigTags.LEVELS_MANAGE_REG_VIEW,
                name, defaultTranslation);
        return MessageFormat.format(text, timeNumber, timeAbrev);
    }
}
