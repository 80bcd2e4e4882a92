/*
 * Describes the fingerprint authenticator. It registers six AAIDs keyed by label and selects its
 * title, description, icon, matcher class and user-verification set through useBiometric. That
 * choice depends on the Android API level and, on API 28 and 29, on a per-device UI configuration.
 * Matcher protection, AK management and the AK selector stay the same in both modes.
 */
package com.dorrotro.android.client.asm.descriptor.fps;

import android.content.Context;
import android.os.Build;

import com.dorrotro.android.client.asm.akselector.fps.FpAkSelector;
import com.dorrotro.android.client.asm.api.MatcherProtection;
import com.dorrotro.android.client.asm.api.UserVerification;
import com.dorrotro.android.client.asm.authui.fps.BiometricMatcher;
import com.dorrotro.android.client.asm.authui.fps.FpMatcher;
import com.dorrotro.android.client.asm.authui.fps.R;
import com.dorrotro.android.client.asm.json.FingerprintUIConfig;
import com.dorrotro.android.client.asm.sdk.IAKSelector;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;
import com.dorrotro.android.client.asm.sdk.IMatcher;

import java.util.ArrayList;
import java.util.EnumSet;

public class FpAuthDescriptor extends IAuthenticatorDescriptor
{
    private final Context context;

    public FpAuthDescriptor(final Context context)
    {
        this.context = context;

        AAIDInfo fpInfo = new AAIDInfo();
        fpInfo.aaid = "4e4e#4010";
        fpInfo.label = "NNL_KS_UAF";
        // The list is keyed by label, so reusing a label would replace the earlier entry. All six
        // labels here are distinct.
        mAAIDInfoList.put(fpInfo.label, fpInfo);

        fpInfo = new AAIDInfo();
        fpInfo.aaid = "4e4e#4013";
        fpInfo.label = "NNL_KS_SFT_UAF";
        mAAIDInfoList.put(fpInfo.label, fpInfo);

        fpInfo = new AAIDInfo();
        fpInfo.aaid = "4e4e#4018";
        fpInfo.label = "NNL_KS_RSA_UAF";
        mAAIDInfoList.put(fpInfo.label, fpInfo);

        fpInfo = new AAIDInfo();
        fpInfo.aaid = "4e4e#40a1";
        fpInfo.label = "NNL_KS_SFT_RSA_UAF";
        mAAIDInfoList.put(fpInfo.label, fpInfo);

        fpInfo = new AAIDInfo();
        fpInfo.aaid = "4e4e#4038";
        fpInfo.label = "NNL_KS_SE_UAF";
        mAAIDInfoList.put(fpInfo.label, fpInfo);

        fpInfo = new AAIDInfo();
        fpInfo.aaid = "4e4e#403a";
        fpInfo.label = "NNL_KS_SE_RSA_UAF";
        mAAIDInfoList.put(fpInfo.label, fpInfo);
    }

    @Override
    public int getDescription()
    {
        // Each resource getter checks useBiometric again on every call rather than caching the
        // result.
        return useBiometric(context) ? R.string.nnl_asm_native_fps_bm_description : R.string.nnl_asm_native_fps_description;
    }

    @Override
    public int getIcon()
    {
        return useBiometric(context) ? R.drawable.nnl_asm_native_bm_launcher_icon : R.drawable.nnl_asm_native_fps_launcher_icon;
    }

    @Override
    public Class<? extends IMatcher> getMatcherClass()
    {
        return(useBiometric(context) ? BiometricMatcher.StrongMatcher.class : FpMatcher.class);
    }

    @Override
    public MatcherProtection getMatcherProtection()
    {
        // Reported as TEE whichever matcher class is selected.
        return MatcherProtection.MATCHER_PROTECTION_TEE;
    }

    @Override
    public int getTitle()
    {
        return useBiometric(context) ? R.string.nnl_asm_native_fps_bm_title : R.string.nnl_asm_native_fps_title;
    }

    @Override
    public boolean isAKManagedMatcher()
    {
        return true;
    }

    @Override
    public EnumSet<UserVerification> getUserVerification()
    {
        // Biometric mode advertises fingerprint, eyeprint and faceprint, while the other mode
        // advertises fingerprint only.
        return useBiometric(context) ?
            EnumSet.of(
                UserVerification.USER_VERIFY_FINGERPRINT,
                UserVerification.USER_VERIFY_EYEPRINT,
                UserVerification.USER_VERIFY_FACEPRINT
            ): EnumSet.of(UserVerification.USER_VERIFY_FINGERPRINT);
    }

    /**
     * Below API 28 the result is false, and from API 30 it is true. For API 28 or 29 the device
     * entry in the fingerprint UI configuration decides.
     */
    public static boolean useBiometric(final Context context) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) {
            return false;
        } else if (android.os.Build.VERSION.SDK_INT >= 30) {
            return true;
        } else {
            return FingerprintUIConfig.get(context).currentDevice().useBiometric();
        }
    }

    @Override
    public Class<? extends IAKSelector> getAuthenticatorSelectorClass()
    {
        return FpAkSelector.class;
    }

    @Override
    public ArrayList<String> getExtensionProcessors()
    {
        // Returns null rather than an empty list.
        return null;
    }

}
