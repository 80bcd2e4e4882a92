/*
 * Attaches a metrics report as the "dorrotro.metrics" extension. start decides from the configured
 * mode and whether the request carries the extension, and finish serializes the Tabulator report
 * into the list once, then clears the decision.
 */
package com.dorrotro.android.client.extension;

import android.content.Context;

import com.google.gson.Gson;
import com.dorrotro.android.client.metrics.Tabulator;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.AppSDKConfig;

import java.util.HashMap;

public class MetricsExtProc implements IExtensionProcessor
{
    private final Context context;
    private boolean sendEnabled;

    public MetricsExtProc( Context appContext )
    {
        // Keeps the application context rather than the one passed in, so a shorter-lived context
        // is not held.
        context = appContext.getApplicationContext();
    }

    @Override
    public void start( IExtensionList extList, HashMap<ExtProcParamKey, String> params, ActivityProxy activityProxy )
    {
        // Reset first so a start in never mode does not leave an earlier true in place.
        sendEnabled = false;

        IExtension requestedExt = extList.getExtension( "dorrotro.metrics" );
        boolean extRequested = requestedExt != null ? true : false;
        String opType = params.get( ExtProcParamKey.EXT_OP_TYPE );

        ExtensionMode mode = ExtensionConfigHelper.getConfigExtensionMode( context, AppSDKConfig.Key.sendMetrics.name(), opType );

        switch ( mode )
        {
            case never:
                break;
            case silently:
            case always:
                sendEnabled = true;
                break;
            case requested:
                // Requested mode sends only when the incoming list carries the extension; unlike
                // the jailbreak processor, the requested entry is not removed here.
                sendEnabled = extRequested;
                break;
        }
    }

    @Override
    public void finish( IExtensionList extList, HashMap<ExtProcParamKey, String> params )
    {
        if ( !sendEnabled )
        {
            return;
        }

        extList.addExtension( "dorrotro.metrics", new Gson().toJson( Tabulator.getInstance().getReport( context ) ), false );
        sendEnabled = false;
    }
}
