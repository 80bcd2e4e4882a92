/*
 * Gathers the device location for the "dorrotro.uaf.location" extension in two phases. start uses
 * the configured extension mode and the incoming request to decide whether to send. It then checks
 * the keyguard, service availability and permission, and asks a GMS or HMS location service to
 * report back through onSuccess or onFailure. Those callbacks store the fix and release the
 * locationReady semaphore, which finish waits on for up to two seconds. finish turns the fix, or a
 * diagnosis of why none came, into a JSON entry in the extension list. start must run before
 * finish on the same instance, since sendEnabled and status carry over between them.
 */
package com.dorrotro.android.client.extension;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.HelperActivity;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.MobileServicesAvailabilityChecker;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class LocationTracker implements IExtensionProcessor, ILocationServiceListener
{
    private final Context context;
    /**
     * Set by start when an entry should be emitted and cleared by finish, so finish does nothing
     * unless start enabled sending.
     */
    private boolean sendEnabled;
    /**
     * Static, so permission checks and any permission prompt are serialized across every instance
     * in the process; the single permit lets one caller through at a time.
     */
    private static final Semaphore permissionLock = new Semaphore( 1 );

    public LocationTracker( Context appContext )
    {
        // Keeps the application context, so the tracker does not retain an Activity that may have
        // been passed in as appContext.
        context = appContext.getApplicationContext();
    }

    /**
     * Serialized by Gson into the extension data; default Gson leaves out null fields, so a result
     * without a fix carries only status.
     */
    public static class LocationParams
    {
        @Expose
        public int status;
        @Expose
        public Double latitude;
        @Expose
        public Double longitude;
        @Expose
        public Float accuracy;
        @Expose
        public String countryCode;
    }

    /**
     * Outcome of one location attempt; only getCode reaches the extension entry, while the
     * description is readable text.
     */
    public enum StatusCode
    {
        OK( 0, "Location fetched successfully." ),
        UNKNOWN( 1, "Unknown error has occurred." ),
        LOCATION_SENSOR_UNAVAILABLE( 2, "Location sensor is not available." ),
        LOCATION_SERVICES_NOT_INSTALLED( 3, "Location services not installed." ),
        LOCATION_SIGNAL_UNAVAILABLE( 4, "Location signal is not available." ),
        NO_APP_PERMISSION( 5, "Permission denied for location signal." );

        StatusCode( int code, String description )
        {
            this.code = code;
            this.description = description;
        }

        private final int code;
        private final String description;

        public int getCode()
        {
            return this.code;
        }

        public String getDescription()
        {
            return this.description;
        }
    }

    /**
     * Result of the current attempt; start resets it to OK and may downgrade it, and finish reads
     * it to decide whether to wait and which code to send.
     */
    private StatusCode status;
    /**
     * Starts with no permits; each callback releases one, and start drains leftovers so a release
     * from an earlier attempt cannot satisfy this attempt's wait.
     */
    private final Semaphore locationReady = new Semaphore( 0 );
    private Location lastLocation = null;

    @Override
    public void onFailure( @NonNull Exception e )
    {
        // Releases without storing a location, so finish stops waiting early and treats the
        // attempt as having no fix.
        Logger.w( "LocationTracker", "Connection failed. Error Code: " + e.getMessage() );
        locationReady.release();
    }

    private boolean hasLocationPermission()
    {
        // Either fine or coarse permission is enough to count as granted.
        return ContextCompat.checkSelfPermission( context, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission( context, Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onSuccess( Location location )
    {
        lastLocation = location;
        locationReady.release();
    }

    @Override
    public void start( IExtensionList extList, HashMap<ExtProcParamKey, String> params, ActivityProxy activityProxy )
    {
        sendEnabled = false;

        IExtension requestedExt = extList.getExtension( "dorrotro.uaf.location" );
        boolean extRequested = requestedExt != null ? true : false;
        String opType = params.get( ExtProcParamKey.EXT_OP_TYPE );

        ExtensionMode mode = ExtensionConfigHelper.getConfigExtensionMode( context, AppSDKConfig.Key.sendLocation.name(), opType );

        switch ( mode )
        {
            case never:
                break;
            // No break: with permission granted, silently falls through to always and enables
            // sending; without it the method returns and nothing is sent.
            case silently:
                if ( !hasLocationPermission() )
                {
                    return;
                }
            case always:
                sendEnabled = true;
                break;
            // requested sends only when the caller asked for the extension.
            case requested:
                if ( extRequested )
                {
                    sendEnabled = true;
                }
                else
                {
                    return;
                }
                break;
        }

        if ( !sendEnabled )
        {
            return;
        }

        // Reset per attempt so a status, fix or permit from a previous call cannot leak into this
        // one.
        status = StatusCode.OK;
        lastLocation = null;
        locationReady.drainPermits();
        if ( extRequested )
        {
            // Removing ext in order to avoid adding the duplicate ext
            extList.removeExtension( "dorrotro.uaf.location" );
        }

        // While the device is locked the attempt stops with NO_APP_PERMISSION, but sendEnabled
        // stays true, so finish still emits {"status":5} with no coordinates.
        KeyguardManager km = (KeyguardManager) context.getSystemService( Context.KEYGUARD_SERVICE );
        if ( km != null && km.inKeyguardRestrictedInputMode() )
        {
            status = StatusCode.NO_APP_PERMISSION;
            Logger.w( "LocationTracker", "status: NO_APP_PERMISSION, reason: The device is locked" );
            return;
        }

        // Each service stack counts only when its location library is present as well.
        if ( ( MobileServicesAvailabilityChecker.isGMSAvailable( context ) && MobileServicesAvailabilityChecker.isGMSLocationLibraryAvailable( context ) )
                || ( MobileServicesAvailabilityChecker.isHMSAvailable( context ) && MobileServicesAvailabilityChecker.isHMSLocationLibraryAvailable(
                context ) ) )
        {
            boolean noPermission = false;
            try
            {
                try
                {
                    // Held until the finally block, so a concurrent start on another instance
                    // cannot raise a second permission prompt.
                    permissionLock.acquire();
                }
                catch ( InterruptedException e )
                {
                    throw new IllegalStateException( "Problem during wait", e );
                }

                if ( !hasLocationPermission() )
                {
                    // Runtime permission prompts exist from Android M; below it only the re-check
                    // runs, so a missing permission stays missing.
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
                    {
                        if ( !activityProxy.hasActivity() )
                        {
                            throw new IllegalArgumentException( "Caller Activity is required for showing request permission dialog" );
                        }
                        // Launches HelperActivity to request permission; the check after it
                        // decides, and if permission is still not granted the attempt stops with
                        // NO_APP_PERMISSION.
                        activityProxy.startActivityForResult( activityProxy.createIntent( HelperActivity.class ), null );
                    }
                    noPermission = !hasLocationPermission();
                }
            }
            finally
            {
                permissionLock.release();
            }

            if ( noPermission )
            {
                status = StatusCode.NO_APP_PERMISSION;
                Logger.w( "LocationTracker", "status: NO_APP_PERMISSION, reason: User has disabled location visibility" );
                return;
            }

            // GMS is chosen when both stacks are available.
            if ( MobileServicesAvailabilityChecker.isGMSAvailable( context ) )
            {
                GMSLocationService gmsLocation = new GMSLocationService();
                gmsLocation.instantiate( this, context );
            }
            else
            {
                try
                {
                    // The HMS service is reached by reflection, so this class links even without
                    // it; failing to load, construct or call instantiate sets
                    // LOCATION_SERVICES_NOT_INSTALLED, and finish then skips the wait.
                    Class<?> hmsLocationClass = Class.forName( "com.dorrotro.android.client.extension.HMSLocationService" );
                    Method hmsInstantiate = hmsLocationClass.getDeclaredMethod( "instantiate", ILocationServiceListener.class, Context.class );
                    Object hmsLocationObject = hmsLocationClass.getConstructor().newInstance();
                    hmsInstantiate.invoke( hmsLocationObject, this, context );
                }
                catch ( NoSuchMethodException | ClassNotFoundException | IllegalAccessException | InstantiationException | InvocationTargetException e1 )
                {
                    status = StatusCode.LOCATION_SERVICES_NOT_INSTALLED;
                }
            }
        }
        else
        {
            status = StatusCode.LOCATION_SERVICES_NOT_INSTALLED;
            Logger.w( "LocationTracker", "status: LOCATION_SERVICES_NOT_INSTALLED, reason: Neither GooglePlayServices nor HMS CORE is available" );
        }
    }

    @Override
    public void finish( IExtensionList extList, HashMap<ExtProcParamKey, String> params )
    {
        // Returns when start chose not to send, and after a finish has already run, since finish
        // clears the flag.
        if ( !sendEnabled )
        {
            return;
        }

        LocationParams locParams = new LocationParams();
        // Only an OK status means a location request was started, so only then is waiting on the
        // semaphore worthwhile.
        if ( status == StatusCode.OK )
        {
            try
            {
                // Waits up to 2000 ms; on timeout lastLocation is cleared and the attempt is
                // reported as having no fix.
                if ( !locationReady.tryAcquire( 2000, TimeUnit.MILLISECONDS ) )
                {
                    lastLocation = null;
                }
            }
            catch ( InterruptedException e )
            {
                throw new IllegalStateException( e );
            }

            // No fix, whether from a timeout or onFailure: the providers are checked to tell a
            // disabled sensor from a missing signal.
            if ( lastLocation == null )
            {
                LocationManager locationMgr = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
                if ( locationMgr != null )
                {
                    boolean isEnabled = false;
                    // GPS is checked before network and the loop stops at the first enabled one;
                    // an exception leaves isEnabled at its prior value. GPS off with network on
                    // gives LOCATION_SIGNAL_UNAVAILABLE (4); both off gives
                    // LOCATION_SENSOR_UNAVAILABLE (2).
                    for ( String provider : Arrays.asList( LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER ) )
                    {
                        try
                        {
                            isEnabled = locationMgr.isProviderEnabled( provider );
                            if ( isEnabled )
                            {
                                break;
                            }
                            Logger.w( "LocationTracker", "Sensor " + provider + " is disabled" );
                        }
                        catch ( RuntimeException e )
                        {
                            Logger.w( "LocationTracker", "Failed checking " + provider + ". exception: " + e );
                        }
                    }

                    status = isEnabled ? StatusCode.LOCATION_SIGNAL_UNAVAILABLE : StatusCode.LOCATION_SENSOR_UNAVAILABLE;
                }
                else
                {
                    status = StatusCode.LOCATION_SERVICES_NOT_INSTALLED;
                    Logger.w( "LocationTracker", "Failed to get LocationManager" );
                }
            }
            else
            {
                locParams.longitude = lastLocation.getLongitude();
                locParams.latitude = lastLocation.getLatitude();
                locParams.accuracy = lastLocation.getAccuracy();

                // Looks up a single address; on IOException or an empty result countryCode stays
                // null and is left out of the JSON.
                Geocoder geo = new Geocoder( context, Locale.getDefault() );
                try
                {
                    List<Address> addresses = geo.getFromLocation( locParams.latitude, locParams.longitude, 1 );
                    if ( addresses != null && addresses.size() > 0 )
                    {
                        locParams.countryCode = addresses.get( 0 ).getCountryCode();
                    }
                }
                catch ( IOException e )
                {
                    Logger.w( "LocationTracker", "Failed to get country code from location" );
                }

                status = StatusCode.OK;

            }
        }

        // Also reached with a non-OK status from start, which yields an entry holding only the
        // status code.
        locParams.status = status.getCode();
        // start removed any requested entry, so this adds the only one.
        extList.addExtension( "dorrotro.uaf.location", new Gson().toJson( locParams ), false );
        // Cleared so a second finish without a new start adds nothing.
        sendEnabled = false;
    }
}
