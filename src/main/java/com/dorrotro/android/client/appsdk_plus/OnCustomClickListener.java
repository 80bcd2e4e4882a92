package com.dorrotro.android.client.appsdk_plus;

import android.view.View;
import android.view.ViewGroup;

public interface OnCustomClickListener {
    /**
     * Handle an onClick event for an element in an adapter at a given position.
     *
     * @param view     that was clicked
     * @param position the adapter position of the item that was clicked
     */
    void OnCustomClick(View view, int position, ViewGroup parent);
}
