/*
 * Shows a transaction for confirmation and reports the user's choice through ActivityStarter,
 * using the launching intent. onCreate branches on the ActivityStarter state. In the New state it
 * registers the activity, decodes the base64url content into an image or text and wires the
 * confirm button; in the Started state it only registers again; in the Completed state it
 * finishes. Confirm sets SUCCESS, back sets CANCELED, and a pause while finishing or after window
 * attachment sets SYSTEM_CANCELED, and each then finishes.
 */
package com.dorrotro.android.client.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dynatrace.android.callback.Callback;
import com.dorrotro.android.asmsdk.R;
import com.dorrotro.android.client.utils.ActivityStarter;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Outcome;
import com.dorrotro.android.client.utils.ShowWhenLocked;

/**
 * Presents transaction content (text or image) and confirms transaction
 *
 * Input:  TRANSACTION_TYPE intent extra.
 *         "image/png" shows an image, any other value shows text.
 *
 *         TRANSACTION intent extra containing a base64url encoded string:
 *         1) the UTF-8 text to show if TRANSACTION_TYPE is not "image/png"
 *         2) the image bytes if TRANSACTION_TYPE is "image/png"
 *
 * Output: the ActivityStarter result is set to Outcome.SUCCESS if transaction is confirmed
 */
public class TransactionActivity extends Activity implements View.OnClickListener {
    public static final String logTag = "TransactionActivity";

    public static final String TRANSACTION = "TRANSACTION";
    public static final String TRANSACTION_TYPE = "TRANSACTION_TYPE";
    public static final String KEY_SHOW_WHEN_LOCKED = "KEY_SHOW_WHEN_LOCKED";
    /**
     * Set once the window is attached, so onPause can tell a pause of the shown screen from one
     * during startup.
     */
    public boolean attachedToWindow = false;

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        attachedToWindow = true;
    }

    @Override
    public void onBackPressed() {
        Logger.i(logTag, "BACK button is pressed");
        ActivityStarter.setResult(getIntent(), Outcome.CANCELED);
        finish();
    }

    @Override
    public void onPause() {
        Logger.i(logTag, "onPause called");
        super.onPause();
        // Report a system cancel only when finishing or once attached to the window
        if (!isFinishing() && !attachedToWindow) {
            return;
        }
        ActivityStarter.setResult(getIntent(), Outcome.SYSTEM_CANCELED);
        finish();
    }

    @Override
    public void onClick(View v) {
        Callback.onClick_enter(v);
        try {
            // Only the confirm button sets SUCCESS; any other view, or a Completed state, finishes
            // here without setting a result.
            if(ActivityStarter.getState(getIntent()) == ActivityStarter.State.Started) {
                int id = v.getId();
                if (id == R.id.id_confirm_btn) {
                    ActivityStarter.setResult(getIntent(), Outcome.SUCCESS);
                }
            } else if (ActivityStarter.getState(getIntent()) == ActivityStarter.State.New) {
                throw new IllegalStateException("Illegal AsctivityStarter state, should call AsctivityStarter.setActivity first");
            }
            finish();
        } finally {
            // Runs even when the state check throws, keeping the Dynatrace enter and exit calls
            // paired.
            Callback.onClick_exit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.v(logTag, "onCreate");
        boolean showWhenLocked = getIntent().getBooleanExtra(KEY_SHOW_WHEN_LOCKED, false);
        if (showWhenLocked) {
            ShowWhenLocked.enable(this);
        }

        setContentView(R.layout.nnl_asmsdk_core_conf_transaction);

        Intent intent = getIntent();
        switch (ActivityStarter.getState(intent)) {
            case New:
                // Registers this instance with ActivityStarter; onClick throws while the state is
                // still New.
                ActivityStarter.setActivity(this, intent);
                Intent intentParams = getIntent();
                String tt = intentParams.getStringExtra(TRANSACTION_TYPE);
                String content;
                byte [] encodedMsg = new byte[] {};
                if (tt != null && tt.equals("image/png")) {
                    content = intentParams.getStringExtra(TRANSACTION);
                    encodedMsg = Base64.decode(content, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                    // An empty image ends setup here, so neither view gets content and the confirm
                    // button gets no listener; only back or a pause can then end the activity.
                    if(encodedMsg.length == 0) {
                        Logger.e(logTag, "Nothing to display");
                        break;
                    }
                } else {
                    // Default is base64 encoded string
                    content = intentParams.getStringExtra(TRANSACTION);
                }

                ImageView imgView = findViewById(R.id.transaction_content);
                TextView txtView = findViewById(R.id.transaction_text);

                if (tt != null && tt.equals("image/png")) {
                    // decodeByteArray returns null for bytes that are not a decodable image, which
                    // leaves the image view empty.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(encodedMsg, 0, encodedMsg.length);
                    imgView.setImageBitmap(bitmap);
                    imgView.setVisibility(View.VISIBLE);
                    // INVISIBLE rather than GONE keeps the text view's layout space.
                    txtView.setVisibility(View.INVISIBLE);
                } else {
                    // URL-safe alphabet without padding: for example "aGk" decodes to bytes 0x68
                    // 0x69, shown as "hi".
                    byte[] decoded = Base64.decode(content, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                    String asciiMsg = new String(decoded, Charsets.utf8Charset);
                    txtView.setText(asciiMsg);
                    txtView.setVisibility(View.VISIBLE);
                    imgView.setVisibility(View.INVISIBLE);
                }

                Button btn = findViewById(R.id.id_confirm_btn);
                btn.setOnClickListener(this);
                break;

            case Started:
                // When recreated in the Started state, only the activity reference is refreshed;
                // content and the button listener are not set again here.
                ActivityStarter.setActivity(this, intent);
                break;

            case Completed:
                Logger.e(logTag, "Activity had been recreated in Completed state and will be finished.");
                finish();
                break;
        }

    }
}
