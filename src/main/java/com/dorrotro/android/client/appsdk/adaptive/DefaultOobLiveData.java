/*
 * Shows the on-screen dialogs and messages for an out-of-band operation: a QR-code dialog when an
 * operation starts, an empty dialog when out-of-band data arrives, and a toast when a completion
 * message comes in. Each UI piece is built inside a callback run through the activity proxy, which
 * receives the created dialog via onResult. The value returned by executeInActivity is kept as the
 * single tracked dialog. Cancelling a dialog reports finish to the method UI, and destroying the
 * activity dismisses the dialog.
 */
package com.dorrotro.android.client.appsdk.adaptive;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.adaptive.databinding.OobDialogLayoutBinding;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.ViewWrapper;

public class DefaultOobLiveData implements IOobLiveData, DialogInterface.OnCancelListener, ActivityProxy.ActivityLifeCycleListener {
    private final ActivityProxy proxy;
    private final IMethodUI methodUI;
    /**
     * Null when no dialog is tracked; onOperationStarted opens nothing while this is set.
     */
    private AlertDialog dialog;


    public DefaultOobLiveData(ActivityProxy proxy, IMethodUI methodUI) {
        this.proxy = proxy;
        this.methodUI = methodUI;
        // Registering here lets activity destruction reach onActivityDestroy.
        proxy.setListener(this);
    }


    @Override
    public void onActivityDestroy(AppCompatActivity activity) {
        // Dismisses the tracked dialog so it does not outlive its activity.
        onFinish();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Reached by the back key or through cancelDialog, and reports finish with a null
        // argument.
        methodUI.finish(null);
    }

    @Override
    public void onFinish() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when the dialog is not showing, so a later onOperationStarted can create a
        // new one.
        dialog = null;
    }

    @Override
    public void onOobReceived(String oobData) {
        // Closes any earlier dialog, such as the QR dialog, before the new one replaces it.
        onFinish();
        dialog = (AlertDialog) proxy.executeInActivity(activity -> {
            Dialog oobCode = new AlertDialog.Builder(activity)
                    .setOnCancelListener(DefaultOobLiveData.this)
                    .create();
            oobCode.setCanceledOnTouchOutside(false);
            // A dim amount of 0 keeps the screen behind the dialog undimmed.
            oobCode.getWindow().setDimAmount(0);
            oobCode.show();
            proxy.onResult(oobCode);
        });

    }

    @Override
    public void onOperationCompleted(ResultType resultType, String message) {
        // With no message there is nothing to toast.
        if (message == null) {
            return;
        }
        proxy.executeInActivity(activity -> {
            Toast.makeText(activity,message, Toast.LENGTH_SHORT).show();
            // A toast creates no dialog, so null is passed back as the result.
            proxy.onResult(null);
        });
    }

    @Override
    public void onOperationStarted(OobInformation optData, IMethodUI.OperationType operationType) {
        if (dialog != null) {
            return;
        }

        dialog = (AlertDialog) proxy.executeInActivity(activity -> {


            Bitmap qrCode = optData.getQrImage();

            OobDialogLayoutBinding binding =  OobDialogLayoutBinding.inflate(LayoutInflater.from(activity));
            new ViewWrapper(binding.getRoot()).onShow();

            binding.qrImage.setImageBitmap(qrCode);
            binding.cancelButton.setOnClickListener( (v) ->
            {
               cancelDialog(v);
            });
            Dialog qrDialog = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog)
                    .setView(binding.getRoot())
                    .setOnCancelListener(DefaultOobLiveData.this)
                    .create();
            qrDialog.setCanceledOnTouchOutside(false);
            qrDialog.show();

            // A transparent window background leaves only the inflated layout visible.
            qrDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            proxy.onResult(qrDialog);
        });
    }

    private void cancelDialog(View v) {
        // cancel, unlike dismiss, fires onCancel, so the method UI is told to finish.
        dialog.cancel();
    }
}
