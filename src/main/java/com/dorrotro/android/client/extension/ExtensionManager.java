/*
 * Passes each operation phase to a fixed list of extension processors, calling start on every one
 * and later finish on every one, in list order, and names the string identifiers used for
 * extensions. The processors record in start what they will add and add it in finish, so start
 * should run before finish for each operation.
 */
package com.dorrotro.android.client.extension;

import com.dorrotro.android.client.utils.ActivityProxy;

import java.util.HashMap;
import java.util.List;

public class ExtensionManager
{
    List<IExtensionProcessor> processors;

    public ExtensionManager( List<IExtensionProcessor> processors )
    {
        // Only null is rejected; an empty list is accepted and makes start and finish do nothing.
        if ( processors == null )
        {
            throw new RuntimeException( "Empty extension processor list." );
        }

        this.processors = processors;
    }

    public void finish( IExtensionList extList, HashMap<IExtensionProcessor.ExtProcParamKey, String> extensionParams )
    {
        // An exception thrown by one processor ends the loop, so the processors after it are
        // skipped for this phase.
        for ( IExtensionProcessor ext : processors )
        {
            ext.finish( extList, extensionParams );
        }
    }

    public void start( IExtensionList extList, HashMap<IExtensionProcessor.ExtProcParamKey, String> extensionParams, ActivityProxy proxy )
    {
        for ( IExtensionProcessor ext : processors )
        {
            ext.start( extList, extensionParams, proxy );
        }
    }

    /**
     * Identifiers under which extensions are looked up and added; several processors use the same
     * strings directly rather than these constants.
     */
    public static final String FILTER_CHAIN_EXT_ID = "dorrotro.AuthenticatorFilterChain";
    public static final String MANAGE_EXT_ID = "dorrotro.manageAuthenticator";
    public static final String SHOW_TRANSACTION_EXT_ID = "dorrotro.showTransaction";
    public static final String PROMPT_EXT_ID = "dorrotro.prompt";
    public static final String OOB_DOMAIN_EXT_ID = "dorrotro.oobdomain";
    public static final String EXCEPTION_EXT_ID = "dorrotro.exception";
    public static final String BIOMETRIC_OPTIONS_EXT_ID = "dorrotro.auth.biometric_options";
    public static final String LOCATION_SIGNAL_EXT_ID = "dorrotro.uaf.location";
    public static final String WIFI_SSID_EXT_ID = "dorrotro.wifi.ssid";
    public static final String AUTHENTICATOR_INFO_EXT_ID = "dorrotro.AuthenticatorInfo";
    public static final String METRICS_EXT_ID = "dorrotro.metrics";
    public static final String FILTER_CHAIN_FIDO2_EXT_ID = "dorrotro.webauthnAuthenticatorFilter";
    public static final String PLAY_INTEGRITY_EXT_ID = "dorrotro.play.integrity";
}
