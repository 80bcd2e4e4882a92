/*
 * Takes an out-of-band message from the launching intent, works out its text and MessageType, and
 * passes it to the shared OobReceiver for processing. The message comes from intent extras, from a
 * whole URI (treated as a QR code), or from an app link whose link_data parameter carries encoded
 * JSON. A start listener on the receiver can stop non-app-link messages before they are processed.
 * When processing completes, the inner listener either hands the result to the receiver's
 * completion listener or shows a toast itself and closes the activity. The ActivityProxy created
 * in onCreate is also given the destroy and save-state callbacks.
 */
package com.dorrotro.android.client.oobsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorrotro.android.client.appsdk.AppSDK2;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.IProgressObserver;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.ProgressObserverFactory;

/**
 * Activity for processing OOB messages on Android
 */

public class OOBHandlerActivity extends AppCompatActivity {
    public static final String TAG = OOBHandlerActivity.class.getSimpleName();

    private String message;
    private OobReceiver.MessageType messageType;
    private ActivityProxy proxy = null;

    private IProgressObserver progressObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        proxy = ActivityProxy.onActivityCreate(this, savedInstanceState);

        ProgressObserverFactory factory = ProgressObserverFactory.getInstance();
        progressObserver = factory.createProgressObserver(this);

        Intent intent = getIntent();
        // Without URI data, the launcher must supply the message and its type as extras; the type
        // extra is cast to MessageType, so a different serializable value there throws
        // ClassCastException.
        if (intent.getData() == null) {
            message = intent.getStringExtra("process_message");
            messageType = (OobReceiver.MessageType) intent.getSerializableExtra("message_type");
        } else {
            String linkData = intent.getData().getQueryParameter("link_data");
            // A URI without a link_data parameter is passed on whole, as QR code text.
            if (linkData == null) {
                message = intent.getData().toString();
                messageType = OobReceiver.MessageType.OOB_QR_CODE;
            } else {
                try {
                    // link_data must be URL-safe base64 without padding, and it must decode to
                    // UTF-8 JSON that is an object with a string oobData field.
                    byte[] b64decoded = Base64.decode(linkData, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
                    String jsonString = new String(b64decoded, Charsets.utf8Charset);
                    JsonObject jsonObject = JsonParser.parseString(jsonString).getAsJsonObject();
                    message = jsonObject.get("oobData").getAsString();
                } catch (RuntimeException e) {
                    Logger.e(TAG, e.getMessage());
                }

                messageType = OobReceiver.MessageType.OOB_APPLINK;
            }
        }

        OobReceiver oobReceiver = OobReceiver.instance();

        OobReceiver.IStartListener startListener = oobReceiver.getStartListener();
        // App links skip the start listener. For other types, a listener that returns false stops
        // here: the message is not processed and the activity is not finished.
        if (!OobReceiver.MessageType.OOB_APPLINK.equals(messageType) && startListener != null && !startListener.onStart(this, messageType, message)) {
            return;
        }

        oobReceiver.processMessage(proxy, message, new OOBCompletionListener(oobReceiver.getCompletionListener()));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The observer is disabled only when the activity is really finishing, not when it is
        // destroyed to be recreated.
        if (isFinishing()) {
            progressObserver.disable();
        }

        proxy.onActivityDestroy(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The observer is enabled again on every resume, which matches the disable that happens
        // only on finish.
        progressObserver.enable(this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        proxy.onActivitySaveSate(savedInstanceState);
    }


    /**
     * Takes the completion listener the receiver held when processing began; a null delegate
     * selects the built-in toast-and-close handling.
     */
    private class OOBCompletionListener implements OobReceiver.ICompletionListener {
        private final OobReceiver.ICompletionListener delegate;

        public OOBCompletionListener(OobReceiver.ICompletionListener delegate) {
            this.delegate = delegate;
        }

        private void showResult(final ResultType resultType, final AppSDK2.Operation operation, ActivityProxy proxy, Activity activity) {
            if (resultType != null) {
                String customMessage = null;
                boolean showToast = true;

                // App links close silently on success or cancel, while other results still show
                // the ResultType's own message.
                if (OobReceiver.MessageType.OOB_APPLINK.equals(messageType)) {
                    if (resultType == ResultType.SUCCESS || resultType == ResultType.CANCELED) {
                        //no toast for successful or canceled app link operations
                        showToast = false;
                    }
                } else {
                    // For example, SUCCESS from an OOB_REG operation shows "Device is activated"
                    // instead of the generic success text.
                    if (ResultType.SUCCESS.equals(resultType) && AppSDK2.Operation.OOB_REG.equals(operation)) {
                        customMessage = "Device is activated";
                    } else if (ResultType.NO_MATCH.equals(resultType) && AppSDK2.Operation.OOB_AUTH.equals(operation)) {
                        customMessage = "No registrations found";
                    }
                }

                if (showToast) {
                    String message = customMessage != null ? customMessage : resultType.getMessage(OOBHandlerActivity.this);

                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
            }

            //finishAffinity only when processing OOB message received through the applink
            if (OobReceiver.MessageType.OOB_APPLINK.equals(messageType)) {
                finishAffinity();
            } else {
                finish();
            }

            //close any UI that may be opened by the caller
            proxy.onResult(null);
        }

        @Override
        public void onComplete(final ActivityProxy proxy, final ResultType resultType, String message, final AppSDK2.Operation operation) {
            if (delegate != null) {
                delegate.onComplete(proxy, resultType, message, operation);
            } else {
                // The UI work is routed through the proxy, so showResult receives the activity
                // that the proxy supplies.
                proxy.executeInActivity(activity -> showResult(resultType, operation, proxy, activity));
            }

        }
    }
}
