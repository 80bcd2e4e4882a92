/*
 * Shows the authenticator groups handed in through ActivityInOutParams as a list and reports the
 * user's pick back through the same helper before finishing. Each group becomes one Choice row
 * whose title and description join the members' texts with newlines. A tap reports the row
 * position, which matches the group's index in the incoming list. Cancel and back report -1, a
 * pause after the window was attached reports -2, and the inactivity timer reports -3. The timer
 * runs only between onResume and onPause.
 */
package com.dorrotro.android.uaf.framework.service;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dorrotro.android.client.asm.api.uaf.json.AuthenticatorInfo;
import com.dorrotro.android.client.utils.ActivityInOutParams;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.ITimeoutListener;
import com.dorrotro.android.client.utils.InactivityTimer;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.ShowWhenLocked;
import com.dorrotro.android.client.utils.ViewWrapper;
import com.dorrotro.android.mfac.uaf.R;
import com.dorrotro.android.mfac.uaf.databinding.NnlMfacUafMessageDialogBinding;
import com.dorrotro.android.mfac.uaf.databinding.NnlMfacUafSelectAuthenticatorBinding;

import java.util.ArrayList;
import java.util.List;

public class SelectAuthenticatorActivity extends FragmentActivity implements ITimeoutListener {

    public static final String KEY_SHOW_WHEN_LOCKED = "KEY_SHOW_WHEN_LOCKED";

    /**
     * Immutable text and icon for one list row, built from one authenticator group.
     */
    public static class Choice {
        final String mTitle;
        final String mDescription;
        final String mIcon;

        public Choice(String title, String description, String icon) {
            this.mTitle = title;
            this.mDescription = description;
            this.mIcon = icon;
        }

        public String getDescription() {
            return this.mDescription;
        }

        public String getIcon() {
            return this.mIcon;
        }

        public String getTitle() {
            return this.mTitle;
        }
    }

    final  ArrayList<Choice> choices = new ArrayList<>();
    private ArrayAdapterItem adapter;
    /**
     * Set once the window is attached, so a pause that happens earlier does not end the selection
     * with -2.
     */
    private boolean          attached = false;
    private InactivityTimer inactivityTimer;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Logger.i("SelectAuthenticatorActivity", "onAttachedToWindow");
        attached = true;
    }

    @Override
    public void onBackPressed() {
        Logger.v("SelectAuthenticatorActivity", "onBackPressed");
        finishWithResult(-1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.v("SelectAuthenticatorActivity", "onCreate");

        AppSDKConfig appCfg = AppSDKConfig.getInstance(this);

        // The timeout comes from the SDK configuration, and the activity is passed as the
        // listener, so expiry arrives in onTimeOut.
        this.inactivityTimer = new InactivityTimer(this, appCfg.get(AppSDKConfig.Key.inactivityTimeout).getAsInt());

        if (getIntent().getBooleanExtra(KEY_SHOW_WHEN_LOCKED, false)) {
            ShowWhenLocked.enable(this);
        }
        NnlMfacUafSelectAuthenticatorBinding viewBinding = NnlMfacUafSelectAuthenticatorBinding.inflate(getLayoutInflater());
        setContentView(viewBinding.getRoot());

        new ViewWrapper(viewBinding.getRoot()).onShow();

        // An intent without extras is rejected with IllegalStateException before any incoming data
        // is read.
        if (this.getIntent().getExtras() == null) {
            throw new IllegalStateException("Unexpected empty bundle.");
        }

        ActivityInOutParams.onActivityCreate(this);

        // The cast through the raw ArrayList is unchecked, so a wrongly typed element only fails
        // when it is read below.
        ArrayList<List<AuthenticatorInfo>> options =
                (ArrayList<List<AuthenticatorInfo>>) (ArrayList) ActivityInOutParams.getIncomingData(this);

        for (List<AuthenticatorInfo> option : options) {

            StringBuilder titles = new StringBuilder();
            StringBuilder descriptions = new StringBuilder();

            // Two members titled Face and PIN give the row title Face, newline, PIN; descriptions
            // are joined the same way.
            for (AuthenticatorInfo info : option) {
                if (titles.length() > 0) titles.append("\n");
                titles.append(info.title);
                if (descriptions.length() > 0) descriptions.append("\n");
                descriptions.append(info.description);
            }

                // The row icon comes from the group's first member only.
                final Choice choice = new Choice(titles.toString(), descriptions.toString(),
                        option.get(0).icon);

                choices.add(choice);
            }

            adapter = new ArrayAdapterItem(this, R.layout.nnl_mfac_uaf_authenticator_row,
                    choices);

            viewBinding.cancelButton.setOnClickListener(v -> onCancelClicked(v));
            viewBinding.authListView.setAdapter(adapter);
            viewBinding.authListView.setOnItemClickListener(this::onChoiceClicked);
            viewBinding.authListView.setOnItemLongClickListener(this::showChoiceDetails);
    }

    @Override
    protected void onPause() {
        Logger.i("SelectAuthenticatorActivity", "onPause");
        super.onPause();
        this.inactivityTimer.stop();
        // Leaving the screen once it is shown counts as an abort, reported as -2.
        if (attached) {
            finishWithResult(-2);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.inactivityTimer.start();
    }

    @Override
    public void onTimeOut() {
        finishWithResult(-3);
    }

    private void onChoiceClicked(final AdapterView<?> parent, final View view, final int position,
                                 final long id) {
        // The position is reported as the group index, since choices were added in the same order
        // as the incoming groups.
        finishWithResult(position);
        this.adapter.notifyDataSetChanged();
    }

    private boolean showChoiceDetails(final AdapterView<?> parent, final View view,
                                      final int position, final long id) {

        // For title Face and description Uses the camera, the dialog reads [Face], a line
        // separator, then Uses the camera.
        final String s = String.format("[%1$s]%n%2$s", choices.get(position).getTitle(),
                choices.get(position).getDescription());

        final NnlMfacUafMessageDialogBinding viewBinding = NnlMfacUafMessageDialogBinding.inflate(getLayoutInflater());
        new ViewWrapper(viewBinding.getRoot()).onShow();

        final Dialog dialog = new Dialog(this, R.style.NNLMessageDialogTheme);
        dialog.setContentView(viewBinding.getRoot());
        final TextView tvMsg = (TextView) dialog.findViewById(R.id.tvMsg);
        tvMsg.setText(s);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Returning true consumes the long press, so the row's click listener does not also report
        // a choice.
        return true;
    }

    private void onCancelClicked(View view) {
        finishWithResult(-1);
    }

    /**
     * Every exit path of this activity goes through here, so the result is always set before
     * finish.
     */
    private void finishWithResult(int index) {
        ActivityInOutParams.setResult(this, index);
        finish();
    }
}
