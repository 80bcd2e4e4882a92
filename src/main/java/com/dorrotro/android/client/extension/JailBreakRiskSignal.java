/*
 * Reports whether the device looks rooted or emulated as the "dorrotro.uaf.jailbreak" extension.
 * start reads the configured mode for the operation type, runs the device checks when the mode
 * allows and marks the result pending; finish then serializes the shared parameters into the
 * extension list and clears the flag. The parameters sit in a static field, so each construction
 * resets them for all instances.
 */
package com.dorrotro.android.client.extension;

import android.content.Context;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.AppSDKConfig;

import java.io.File;
import java.util.HashMap;

public class JailBreakRiskSignal implements IExtensionProcessor
{
    /**
     * Static and replaced by each constructor, so all instances share the most recently created
     * object.
     */
    private static JailBreakParams params;

    public JailBreakRiskSignal( Context appContext )
        {
            context = appContext;
            params = new JailBreakParams();
            pending = false;
        }


    public static class JailBreakParams
    {
            @Expose
            public boolean isJailbroken;
            @Expose
            public int status;

    }

    @Override
    public void start(IExtensionList extList, HashMap<ExtProcParamKey, String> params, ActivityProxy activityProxy)
        {
            IExtension requestedExt = extList.getExtension("dorrotro.uaf.jailbreak");
            boolean extRequested = requestedExt != null ? true : false;
            String opType = params.get(ExtProcParamKey.EXT_OP_TYPE);

            ExtensionMode mode = ExtensionConfigHelper.getConfigExtensionMode(context, AppSDKConfig.Key.sendJailBreakRiskSignal.name(), opType);

            switch (mode) {
                    case never:
                            break;
                    case silently:
                    case always:
                    case requested:
                        // In requested mode the signal is sent only when the incoming list carries
                        // the extension; silently and always send it regardless.
                        if (!extRequested && mode.equals(ExtensionMode.requested)) {
                            return;
                        }
                        // Writes into the shared static object that finish later serializes.
                        JailBreakParams jb_params = JailBreakRiskSignal.params;
                        jb_params.isJailbroken = isDeviceJailbroken();
                        if (extRequested) {
                            // Removing ext in order to avoid adding the duplicate ext
                            extList.removeExtension("dorrotro.uaf.jailbreak");
                        }
                        // finish adds the extension only while this flag is set and then clears
                        // it, so one start yields at most one added extension.
                        pending = true;
                        break;
            }
        }

    @Override
    public void finish(IExtensionList extList, HashMap<ExtProcParamKey, String> params)
        {
            // add the extension
            if (pending) {
                extList.addExtension("dorrotro.uaf.jailbreak", new Gson().toJson(JailBreakRiskSignal.params), false);
                pending = false;
            }
        }

    private final Context context;
    private boolean pending;
    /**
     * Emulator build markers return true at once; each later check can only set the flag, so
     * test-keys tags with no su binary still give true.
     */
    public boolean isDeviceJailbroken()
    {
        boolean isJailbroken = false;
        if ( android.os.Build.MODEL.contains( "Android SDK" )
                || android.os.Build.FINGERPRINT.contains( "sdk_gphone" )
                || android.os.Build.DEVICE.contains( "generic" ) )
        {
            return true;
        }
        String buildTags = android.os.Build.TAGS;
        if ( buildTags != null && buildTags.contains( "test-keys" ) )
        {
            isJailbroken = true;
        }
        // The su paths are probed only when Superuser.apk is absent, since the apk alone already
        // makes the result true.
        File file = new File( "/system/app/Superuser.apk" );
        if ( file.exists() )
        {
            isJailbroken = true;
        }
        else
        {
            String[] paths = { "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                    "/system/bin/failsafe/su", "/data/local/su" };
            for ( String path : paths )
            {
                file = new File( path );
                if ( file.exists() )
                {
                    isJailbroken = true;
                }
            }
        }

        return isJailbroken;
    }
}
