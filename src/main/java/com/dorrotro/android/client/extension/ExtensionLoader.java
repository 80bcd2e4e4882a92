/*
 * Builds, once per process, the list of extension processors the client runs. A singleton holds
 * the application context, and the first loadExtensions call fills and caches five built-in
 * processors followed by any classes named in the SDK configuration. Later calls return the same
 * list object, so processors keep their state across operations.
 */
package com.dorrotro.android.client.extension;

import android.content.Context;

import com.google.gson.JsonElement;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.Logger;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class ExtensionLoader
{
    private final Context appContext;
    /**
     * Set by the first getInstance call; later calls ignore their context argument.
     */
    private static ExtensionLoader instance;
    private List<IExtensionProcessor> processors;

    private ExtensionLoader( Context appContext )
    {
        this.appContext = appContext;
    }

    public static synchronized ExtensionLoader getInstance( Context context )
    {
        if ( instance == null )
        {
            instance = new ExtensionLoader( context );
        }

        return instance;
    }

    public List<IExtensionProcessor> loadExtensions()
    {
        if ( processors == null )
        {
            processors = new ArrayList<>();
            processors.add( new PlayIntegrity( appContext, null ) );
            processors.add( new LocationTracker( appContext ) );
            processors.add( new JailBreakRiskSignal( appContext ) );
            processors.add( new WifiNameExtProc( appContext ) );
            processors.add( new MetricsExtProc( appContext ) );

            // customExtensions must be a JSON array of class-name strings; the array and string
            // conversions sit outside the try, so only per-class loading failures are caught.
            JsonElement customExtensions = AppSDKConfig.getInstance( appContext ).get( AppSDKConfig.Key.customExtensions );
            if ( customExtensions != null )
            {
                for ( JsonElement extElem : customExtensions.getAsJsonArray() )
                {
                    String extClassName = extElem.getAsString();
                    try
                    {
                        // asSubclass throws ClassCastException, a RuntimeException caught below,
                        // when the named class does not implement IExtensionProcessor.
                        Class<? extends IExtensionProcessor> extClass = Class.forName( extClassName ).asSubclass( IExtensionProcessor.class );
                        // Each custom class needs a public constructor taking a Context; a class
                        // that fails is logged and skipped, so two names where one lacks that
                        // constructor give six processors.
                        IExtensionProcessor ext = extClass.getConstructor( Context.class ).newInstance( appContext );
                        processors.add( ext );
                    }
                    catch ( ClassNotFoundException | InvocationTargetException | NoSuchMethodException | IllegalAccessException | InstantiationException e )
                    {
                        Logger.e( "ExtensionLoader", "Unable to load extension class :" + extClassName, e );
                    }
                    catch ( RuntimeException e )
                    {
                        Logger.e( "ExtensionLoader", "RuntimeException while loading extension class :" + extClassName, e );
                    }
                }
            }
        }

        return processors;
    }
}
