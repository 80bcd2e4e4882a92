/*
 * Fetches the device's last known location through the Play services fused provider and forwards
 * the result or error to one listener. instantiate stores the listener before starting the
 * request, so the callbacks must not fire before it runs.
 */
package com.dorrotro.android.client.extension;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class GMSLocationService implements OnSuccessListener<Location>, OnFailureListener
{
    ILocationServiceListener listener;

    @Override
    public void onFailure( @NonNull Exception e )
    {
        listener.onFailure( e );
    }

    @Override
    public void onSuccess( Location location )
    {
        // getLastLocation can succeed with a null Location when none is cached; that null is
        // forwarded as is.
        listener.onSuccess( location );
    }

    /**
     * The lint permission check is suppressed, so the caller must already hold location
     * permission.
     */
    @SuppressLint ( "MissingPermission" )
    public void instantiate( ILocationServiceListener listener, Context appContext )
    {
        this.listener = listener;
        FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient( appContext );
        locationClient.getLastLocation().addOnSuccessListener( this ).addOnFailureListener( this );
    }
}
