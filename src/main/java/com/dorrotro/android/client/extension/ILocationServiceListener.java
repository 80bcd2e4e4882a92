package com.dorrotro.android.client.extension;

import android.location.Location;

/**
 * Receives the result of a location request
 */
public interface ILocationServiceListener {

    void onSuccess(Location location);

    void onFailure(Exception e);
}
