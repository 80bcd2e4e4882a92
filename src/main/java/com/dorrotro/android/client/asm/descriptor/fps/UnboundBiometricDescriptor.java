/*
 * Describes a biometric authenticator that uses the same six labels as FpAuthDescriptor but
 * different AAIDs. Unlike that descriptor it has no API-level switch: it always reports the
 * biometric resources, the WeakMatcher class, software matcher protection and the unbound AK
 * selector.
 */
package com.dorrotro.android.client.asm.descriptor.fps;

import android.content.Context;

import com.dorrotro.android.client.asm.akselector.fps.UnboundBiometricAkSelector;
import com.dorrotro.android.client.asm.api.MatcherProtection;
import com.dorrotro.android.client.asm.api.UserVerification;
import com.dorrotro.android.client.asm.authui.fps.BiometricMatcher;
import com.dorrotro.android.client.asm.authui.fps.R;
import com.dorrotro.android.client.asm.sdk.IAKSelector;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;
import com.dorrotro.android.client.asm.sdk.IMatcher;

import java.util.ArrayList;
import java.util.EnumSet;

public class UnboundBiometricDescriptor extends IAuthenticatorDescriptor
{

	public UnboundBiometricDescriptor(Context context)
	{
		// Each label maps to its own AAID in the inherited list. Labels are the keys, so they must
		// stay distinct.
		AAIDInfo fpInfo = new AAIDInfo();
		fpInfo.aaid = "4e4e#40aa";
		fpInfo.label = "NNL_KS_UAF";
		mAAIDInfoList.put(fpInfo.label, fpInfo);

		fpInfo = new AAIDInfo();
		fpInfo.aaid = "4e4e#40ab";
		fpInfo.label = "NNL_KS_SFT_UAF";
		mAAIDInfoList.put(fpInfo.label, fpInfo);

		fpInfo = new AAIDInfo();
		fpInfo.aaid = "4e4e#40ac";
		fpInfo.label = "NNL_KS_RSA_UAF";
		mAAIDInfoList.put(fpInfo.label, fpInfo);

		fpInfo = new AAIDInfo();
		fpInfo.aaid = "4e4e#40ad";
		fpInfo.label = "NNL_KS_SFT_RSA_UAF";
		mAAIDInfoList.put(fpInfo.label, fpInfo);

		fpInfo = new AAIDInfo();
		fpInfo.aaid = "4e4e#40ae";
		fpInfo.label = "NNL_KS_SE_UAF";
		mAAIDInfoList.put(fpInfo.label, fpInfo);

		fpInfo = new AAIDInfo();
		fpInfo.aaid = "4e4e#40af";
		fpInfo.label = "NNL_KS_SE_RSA_UAF";
		mAAIDInfoList.put(fpInfo.label, fpInfo);
	}

	@Override
	public int getDescription()
	{
		return R.string.nnl_asm_native_fps_bm_description;
	}

	@Override
	public int getIcon()
	{
		return R.drawable.nnl_asm_native_bm_launcher_icon;
	}

	@Override
	public Class<? extends IMatcher> getMatcherClass()
	{
		// Always the WeakMatcher, whatever the device or API level.
		return BiometricMatcher.WeakMatcher.class;
	}

	@Override
	public MatcherProtection getMatcherProtection()
	{
		// Software protection, whereas FpAuthDescriptor reports TEE.
		return MatcherProtection.MATCHER_PROTECTION_SOFTWARE;
	}

	@Override
	public int getTitle()
	{
		return R.string.nnl_asm_native_fps_bm_title;
	}

	@Override
	public boolean isAKManagedMatcher()
	{
		return true;
	}

	@Override
	public EnumSet<UserVerification> getUserVerification()
	{
		// The same three verification methods are advertised on every device.
		return  EnumSet.of(
				UserVerification.USER_VERIFY_FINGERPRINT,
				UserVerification.USER_VERIFY_EYEPRINT,
				UserVerification.USER_VERIFY_FACEPRINT
		);
	}

	@Override
	public Class<? extends IAKSelector> getAuthenticatorSelectorClass()
	{
		return UnboundBiometricAkSelector.class;
	}

	@Override
	public ArrayList<String> getExtensionProcessors()
	{
		// Returns null rather than an empty list.
		return null;
	}

}
