/*
 * Turns a View click into an OnCustomClick call that also passes the index and container fixed at
 * construction, so one callback can tell the clicked views apart.
 */
package com.dorrotro.android.client.appsdk_plus;

import android.view.View;
import android.view.ViewGroup;

class CustomOnClickListener implements View.OnClickListener {
	private final ViewGroup container;
	private final OnCustomClickListener listener;
	private final int index;


	public CustomOnClickListener(OnCustomClickListener listener, int index, ViewGroup container){
		this.index = index;
		this.listener = listener;
		this.container = container;
	}

	@Override
	public void onClick(View v) {
		listener.OnCustomClick(v, index, container);
	}

}
