/*
 * Describes a passcode-verified authenticator. The constructor fills the inherited mAAIDInfoList
 * map with six AAID entries keyed by their label. The overrides return PINMatcher as the matcher
 * class, GenericAKSelector as the key selector class, and string and drawable resource ids for the
 * title, description and icon.
 */
package com.dorrotro.android.client.asm.descriptor.pin;

import android.content.Context;

import com.dorrotro.android.client.asm.akselector.generic.GenericAKSelector;
import com.dorrotro.android.client.asm.api.UserVerification;
import com.dorrotro.android.client.asm.authui.pin.PINMatcher;
import com.dorrotro.android.client.asm.authui.pin.R;
import com.dorrotro.android.client.asm.sdk.IAKSelector;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;
import com.dorrotro.android.client.asm.sdk.IMatcher;

import java.util.EnumSet;

public class pinAuthDescriptor extends IAuthenticatorDescriptor {

    public pinAuthDescriptor(Context context)
    {
        // Each entry gets its own AAIDInfo, because the map keeps the reference it is given.
        // Filling one shared instance would leave all six labels pointing at the last AAID. A
        // repeated label would replace the earlier entry.
        AAIDInfo aai = new AAIDInfo();
        aai.aaid = "4e4e#4006";
        aai.label = "NNL_KS_UAF";
        mAAIDInfoList.put(aai.label, aai);

        aai = new AAIDInfo();
        aai.aaid = "4e4e#4015";
        aai.label = "NNL_KS_SFT_UAF";
        mAAIDInfoList.put(aai.label, aai);

        aai = new AAIDInfo();
        aai.aaid = "4e4e#4019";
        aai.label = "NNL_KS_RSA_UAF";
        mAAIDInfoList.put(aai.label, aai);

        aai = new AAIDInfo();
        aai.aaid = "4e4e#40a0";
        aai.label = "NNL_KS_SFT_RSA_UAF";
        mAAIDInfoList.put(aai.label, aai);

        aai = new AAIDInfo();
        aai.aaid = "4e4e#4037";
        aai.label = "NNL_KS_SE_UAF";
        mAAIDInfoList.put(aai.label, aai);

        aai = new AAIDInfo();
        aai.aaid = "4e4e#403b";
        aai.label = "NNL_KS_SE_RSA_UAF";
        mAAIDInfoList.put(aai.label, aai);
    }

    @Override
    public Class <? extends IMatcher> getMatcherClass() {
        return PINMatcher.class;
    }

    @Override
    public Class<? extends IAKSelector> getAuthenticatorSelectorClass() {
        return GenericAKSelector.class;
    }

    @Override
    public int getDescription() {
        return R.string.nnl_asm_pin_description;
    }

    @Override
    public int getIcon() {
        return R.drawable.nnl_asm_pin_launcher_icon;
    }

    @Override
    public int getTitle() {
        return R.string.nnl_asm_pin_title;
    }

    @Override
    public EnumSet<UserVerification> getUserVerification() {
        // Passcode is the only verification method in the returned set.
        return EnumSet.of(UserVerification.USER_VERIFY_PASSCODE);
    }

    @Override
    public boolean hasSettings(){
        // Returning true marks this authenticator as offering settings.
        return true;
    }
}
