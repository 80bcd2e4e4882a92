/*
 * When extension processing starts, copies the payload of the dorrotro.AuthenticatorFilterChain
 * extension into params under FILTER_CHAIN_PARAMS_KEY; finish leaves params unchanged.
 */
package com.dorrotro.android.uaf.extensions;

import com.dorrotro.android.client.extension.IExtension;
import com.dorrotro.android.client.extension.IExtensionList;
import com.dorrotro.android.client.extension.IExtensionProcessor;

import java.util.HashMap;

/**
 * This class is an implementation of dorrotro.AuthenticatorFilterChain extension processor.
 */

public class AuthenticatorFilterChain implements IExtensionProcessor {

	@Override
	public void start(IExtensionList extensions, HashMap<ExtProcParamKey, String> params) {
		

		IExtension ext = extensions.getExtension("dorrotro.AuthenticatorFilterChain");

		// A missing extension or a null payload leaves params untouched, so any value already
		// under the key stays.
		if (ext != null && ext.getData() != null) {
			params.put(ExtProcParamKey.FILTER_CHAIN_PARAMS_KEY, ext.getData());
		}
	}

	@Override
	public void finish(IExtensionList extensions, HashMap<ExtProcParamKey, String> params) {
	}

}
