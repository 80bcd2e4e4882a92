/*
 * Adds a SafetyNet attestation result to a FIDO client's extension list. `start` uses the
 * configured mode and whether the incoming list already has the extension to decide whether to
 * attest. If it attests, it builds a nonce from a hash of the FC params and launches an
 * asynchronous attestation. The success and failure callbacks store the result and release a
 * semaphore. `finish` waits briefly for that result and adds it back as the extension. `start`
 * must run before `finish`, since they share `attestationRequested`, `attestationResult` and the
 * semaphore.
 */
package com.dorrotro.android.client.extension;

import android.content.Context;
import androidx.annotation.NonNull;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A tool for FIDO client to add SafetyNet extension to the FIDO request.
 * It implements {@link IExtensionProcessor} interface.
 *
 * @see IExtensionProcessor
 */
public class SafetyNetHelper implements IExtensionProcessor, OnSuccessListener<SafetyNetApi.AttestationResponse>, OnFailureListener {

    public static final String logTag = "SafetyNetHelper";
    /**
     * Starts with zero permits, so `finish` blocks until `onSuccess` or `onFailure` releases one.
     */
    public final Semaphore attestationSemaphore = new Semaphore(0, true);
    /**
     * Null means the attestation is still pending. Otherwise it holds the JWS from the service or
     * the "a"/"p" marker set on a failure path; `finish` waits only while it is null.
     */
    public String attestationResult = null;
    public final Context context;
    /**
     * Set by `start` only when the config mode lets attestation proceed; `finish` does nothing
     * unless it is true.
     */
    public boolean attestationRequested;

    public SafetyNetHelper(Context context) {
        this.context = context;
        this.attestationRequested = false;
    }

    @Override
    public void finish(IExtensionList extensionList, HashMap<ExtProcParamKey, String> fido_clientInputParams) {
        if (attestationRequested) {
            if (null == attestationResult) {
                //Wait for the async operation to finish
                try {
                    // Waits at most 5000 ms for a callback; on timeout the "a" marker is used so
                    // an extension value is still added.
                    if (!attestationSemaphore.tryAcquire(5000, TimeUnit.MILLISECONDS)) {
                        Logger.e(logTag, "Failed to acquire semaphore");
                        attestationResult = "a";
                    }
                } catch (InterruptedException e) {
                    Logger.e(logTag, "SafetyNet attestation process was interrupted.", e);
                    attestationResult = "a";
                }
            }

            // Re-adds the entry that `start` removed, so the list carries a single value under
            // this name.
            extensionList.addExtension("fido.uaf.safetynet", attestationResult, false);

            // Cleared so a later `finish` without a new `start` adds nothing.
            attestationRequested = false;
        }
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        Logger.e(logTag, "Failed to get attestation result.", e);
        // The marker is stored before the release so a woken `finish` reads a non-null value.
        attestationResult = "a";
        attestationSemaphore.release();
    }

    @Override
    public void start(IExtensionList extensionList, HashMap<ExtProcParamKey, String> fido_ClientInputParams) {

        boolean hasSafetyNet = null != extensionList.getExtension("fido.uaf.safetynet");
        String operationType = fido_ClientInputParams.get(ExtProcParamKey.EXT_OP_TYPE);

        switch (ExtensionConfigHelper.getConfigExtensionMode(context, AppSDKConfig.Key.sendSafetyNet.name(), operationType)) {

            // In requested mode, attestation runs only when the incoming list already carries the
            // extension.
            case requested:
                if (!hasSafetyNet)
                    return;
                break;

            case never:
                if (hasSafetyNet)
                    Logger.i(logTag, "SafetyNet extension processing disabled");
                return;

            case silently:
            case always:
                break;

            // Any other mode skips attestation entirely.
            default:
                return;
        }

        String fcParams;
        JsonObject attestRequest = null;
        JsonElement googleApiKey;
        attestationRequested = true;
        attestationResult = null;
        // Discards any permit a callback released after an earlier `finish` stopped waiting; a
        // leftover permit would let the next `finish` pass without a result.
        attestationSemaphore.drainPermits();

        if (hasSafetyNet) {
            // Removed here so the value added in `finish` is the only one.
            extensionList.removeExtension("fido.uaf.safetynet");
        }

        // Every early return in this branch sets `attestationResult` first, so `finish` adds the
        // marker without waiting.
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        switch (resultCode) {
            case ConnectionResult.SUCCESS:
                googleApiKey = AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.googleApiKey);
                if (googleApiKey.isJsonNull()) {
                    attestationResult = "a";
                    Logger.e(logTag, "Google API key is not provided, API key should be added in " + "mfac_config.json" + " with " + AppSDKConfig.Key.googleApiKey.name() + " field name.");
                    return;
                }
                fcParams = fido_ClientInputParams.get(ExtProcParamKey.FC_PARAMS_KEY);
                if (fcParams == null) {
                    attestationResult = "a";
                    Logger.e(logTag, "FC_PARAMS_KEY is not set");
                    return;
                }

                byte[] nonce = null;

                try {

                    byte[] fcParamsHash = fcParams.getBytes(Charsets.utf8Charset);
                    // The SHA-256 digest is 32 bytes. URL-safe Base64 with no padding turns it
                    // into 43 characters on one line.
                    fcParamsHash = Base64.encode(MessageDigest.getInstance("SHA256").digest(fcParamsHash), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                    attestRequest = new JsonObject();
                    attestRequest.addProperty("hashAlg", "S256");
                    attestRequest.addProperty("fcHash", new String(fcParamsHash, Charsets.utf8Charset));
                    // The nonce is the UTF-8 text of {"hashAlg":"S256","fcHash":"<43 chars>"}.
                    nonce = attestRequest.toString().getBytes(Charsets.utf8Charset);
                } catch (NoSuchAlgorithmException e) {
                    Logger.e(logTag, "Failed to calculate nonce", e);
                }
                if (nonce == null) {
                    attestationResult = "a";
                    Logger.e(logTag, "Failed to create nonce");
                } else {
                    // Runs asynchronously. This object receives both callbacks, and `finish` picks
                    // up the outcome through the semaphore.
                    SafetyNet.getClient(context).attest(nonce, googleApiKey.getAsString())
                            .addOnSuccessListener(this)
                            .addOnFailureListener(this);
                }

                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.API_UNAVAILABLE:
            case ConnectionResult.SERVICE_DISABLED:
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_INVALID:
                Logger.w(logTag, "Google play services is not available");
                // Missing, disabled, invalid or outdated Play services yield "p" rather than "a".
                attestationResult = "p";
                break;
            default:
                Logger.w(logTag, "Google play services connection error: " + resultCode);
                attestationResult = "a";
                break;
        }
    }

    @Override
    public void onSuccess(SafetyNetApi.AttestationResponse attestationResponse) {
        // The JWS is stored before the release so `finish` reads it once the permit wakes it.
        attestationResult = attestationResponse.getJwsResult();
        attestationSemaphore.release();
    }


}
