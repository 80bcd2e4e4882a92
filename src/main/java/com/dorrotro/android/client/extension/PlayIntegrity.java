/*
 * Produces a Play Integrity token and adds it as the "dorrotro.play.integrity" extension. start
 * reads any requested entry for a preference and a cloud project number, then removes that entry.
 * It then uses the configured extension mode to decide whether to set pending. finish, if pending,
 * runs fetchIntegrityToken synchronously, which may block for up to five seconds while the request
 * completes. It then adds the resulting token and clears pending; when no real token is obtained,
 * the entry holds the string "a" or "p" instead.
 */
package com.dorrotro.android.client.extension;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.MobileServicesAvailabilityChecker;
import com.dorrotro.android.common.R;

import java.util.HashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class PlayIntegrity implements IExtensionProcessor
{

    /**
     * Taken from the requested entry's projectId in start, else from the string resource on first
     * fetch; null means the request is built without a cloud project number.
     */
    private Long projectNumber;

    public static final String KEY_REQUIRED = "required";
    public static final String KEY_PREFERRED = "preferred";

    private final Context context;
    /**
     * Set by start and cleared by finish, so a token is fetched at most once per start.
     */
    private boolean pending;
    /**
     * Each path through fetchIntegrityToken assigns this before finish reads it.
     */
    private String token = null;
    private final INonceGenerator nonceGenerator;

    public PlayIntegrity( Context appContext, INonceGenerator nonceGenerator )
    {
        context = appContext;
        pending = false;
        this.nonceGenerator = nonceGenerator;
    }

    private void fetchIntegrityToken()
    {
        // A value already set from the requested entry takes precedence over the resource.
        if ( projectNumber == null )
        {
            try
            {
                this.projectNumber = Long.parseLong( context.getResources().getString( R.string.nnl_google_project_number ) );
            }
            catch ( NumberFormatException e )
            {
                // A parse failure leaves projectNumber null, and the request then goes out without
                // a project number.
                Logger.e( "PlayIntegrity", "Project ID provided in String resources should be Long number" );
            }
        }

        if ( !MobileServicesAvailabilityChecker.isPlayIntegrityLibraryAvailable( context ) )
        {
            token = "a";

            Logger.e( "PlayIntegrity", "Play integrity library dependency is missing in application" );
            return;
        }

        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable( context );
        switch ( result )
        {
            case ConnectionResult.SUCCESS:
            {
                String nonce = nonceGenerator.generateNonce();
                if ( nonce == null )
                {
                    Logger.e( "PlayIntegrity", "Failed to create nonce" );
                    token = "a";
                    return;
                }

                IntegrityTokenRequest.Builder builder = IntegrityTokenRequest.builder().setNonce( nonce );
                if ( projectNumber != null )
                {
                    builder.setCloudProjectNumber( this.projectNumber );
                }

                IntegrityManager integrityManager = IntegrityManagerFactory.create( this.context );
                Task<IntegrityTokenResponse> integrityTokenResponse = integrityManager.requestIntegrityToken( builder.build() );
                // The listeners run asynchronously and write into the one-element array; the
                // semaphore starts with no permits, so this thread waits until either listener has
                // stored a value.
                final Semaphore requestReady = new Semaphore( 0, true );
                final String[] requestToken = new String[1];
                integrityTokenResponse.addOnSuccessListener( integrityResponse -> {
                    requestToken[0] = integrityResponse.token();
                    requestReady.release();
                } ).addOnFailureListener( e -> {
                    Logger.e( "PlayIntegrity", "Failed to get attestation result.", e );
                    requestToken[0] = "a";
                    requestReady.release();
                } );

                try
                {
                    // Waits at most 5000 ms; on timeout "a" is used even if a listener answers
                    // later.
                    if ( !requestReady.tryAcquire( 5000, TimeUnit.MILLISECONDS ) )
                    {
                        Logger.e( "PlayIntegrity", "Failed to acquire semaphore" );
                        token = "a";
                    }
                    else
                    {
                        token = requestToken[0];
                    }
                }
                catch ( InterruptedException e )
                {
                    Logger.e( "PlayIntegrity", "Play Integrity attestation process was interrupted.", e );
                    token = "a";
                }
            }
            break;

            // These results mean Play services is missing or unusable and give "p"; any other
            // non-success result gives "a".
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.API_UNAVAILABLE:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
            case ConnectionResult.SERVICE_INVALID:
                Logger.w( "PlayIntegrity", "Google play services is not available" );
                token = "p";
                break;

            default:
                Logger.w( "PlayIntegrity", "Google play services connection error: " + result );
                token = "a";
        }
    }

    @Override
    public void start( IExtensionList extList, HashMap<ExtProcParamKey, String> extensionParams, ActivityProxy activityProxy )
    {
        // Without a nonce generator the processor does nothing, and any requested entry is left in
        // the list as it came.
        if ( nonceGenerator == null )
        {
            return;
        }

        IExtension requestedExt = extList.getExtension( "dorrotro.play.integrity" );
        boolean extRequested = requestedExt != null;
        boolean required = false;

        if ( extRequested )
        {
            // Expected shape, e.g. {"preference":"preferred","data":{"projectId":"123"}}; without
            // "data" the projectId is read from the top level.
            JsonObject extension = new Gson().fromJson( requestedExt.getData(), JsonObject.class );

            String preference = null;
            if ( extension.has( "preference" ) )
            {
                preference = extension.get( "preference" ).getAsString();
            }

            JsonObject data = extension;
            if ( extension.has( "data" ) )
            {
                data = extension.get( "data" ).getAsJsonObject();
            }

            if ( ( data != null ) && ( data.has( "projectId" ) ) )
            {
                projectNumber = Long.parseLong( data.get( "projectId" ).getAsString() );
            }

            // required is true when no preference is given or it is "required" or "preferred"; any
            // other value leaves it false.
            if ( ( preference == null ) || preference.equals( KEY_REQUIRED ) || preference.equals( KEY_PREFERRED ) )
            {
                required = true;
            }
        }

        // Removed before the mode check, so the request itself is never passed on; finish adds the
        // token entry only when pending.
        extList.removeExtension( "dorrotro.play.integrity" );
        String opType = extensionParams.get( ExtProcParamKey.EXT_OP_TYPE );

        ExtensionMode mode = ExtensionConfigHelper.getConfigExtensionMode( context, AppSDKConfig.Key.sendPlayIntegrity.name(), opType );

        switch ( mode )
        {
            case never:
                if ( required )
                {
                    Logger.i( "PlayIntegrity", "Play Integrity extension processing disabled" );
                }
                break;
            case silently:
            case always:
            case requested:
                // With mode requested, an absent preference gives required true and sets pending,
                // while any other preference value returns without it; silently and always set
                // pending regardless of the request.
                if ( !required && mode.equals( ExtensionMode.requested ) )
                {
                    return;
                }
                pending = true;
                break;
        }
    }

    @Override
    public void finish( IExtensionList extList, HashMap<ExtProcParamKey, String> extensionParams )
    {
        // add the extension with the fetched token
        if ( pending )
        {
            // Runs here rather than in start, so this call blocks until the token arrives or the
            // wait ends.
            fetchIntegrityToken();
            extList.addExtension( "dorrotro.play.integrity", token, false );
            pending = false;
        }
    }

    public interface INonceGenerator
    {
        String generateNonce();
    }
}
