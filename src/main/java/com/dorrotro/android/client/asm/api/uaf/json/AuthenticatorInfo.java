/*
 * Gson model describing one authenticator in a GetInfo answer, with its protocol numbers kept as
 * raw UAF values. shallowCopy makes a copy whose primitive and string fields are independent but
 * whose lists are the same objects as the original's.
 */
package com.dorrotro.android.client.asm.api.uaf.json;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Describes one authenticator (FIDO UAF ASM API, AuthenticatorInfo dictionary).
 */
public class AuthenticatorInfo {
    @Expose
    public short authenticatorIndex;
    @Expose
    public List<Version> asmVersions;
    @Expose
    public boolean isUserEnrolled;
    @Expose
    public boolean hasSettings;
    @Expose
    public String aaid;
    @Expose
    public String assertionScheme;
    @Expose
    public short authenticationAlgorithm;
    @Expose
    public List<Short> attestationTypes;
    /**
     * Bit field of UserVerification values; fingerprint plus passcode gives 0x2 | 0x4 = 0x6.
     */
    @Expose
    public long userVerification;
    @Expose
    public short keyProtection;
    /**
     * A MatcherProtection UAF value, such as 0x0002 for a TEE matcher.
     */
    @Expose
    public short matcherProtection;
    @Expose
    public long attachmentHint;
    @Expose
    public boolean isSecondFactorOnly;
    @Expose
    public boolean isRoamingAuthenticator;
    @Expose
    public List<String> supportedExtensionIDs;
    @Expose
    public short tcDisplay;
    @Expose
    public String tcDisplayContentType;
    @Expose
    public List<DisplayPNGCharacteristicsDescriptor> tcDisplayPNGCharacteristics;
    @Expose
    public String title;
    @Expose
    public String description;
    @Expose
    public String icon;

    /**
     * @return a copy of this object that shares the lists
     */
    public AuthenticatorInfo shallowCopy() {
        // Every field is assigned by hand, so a field added to this class must also be copied here
        // or the copy keeps its default.
        AuthenticatorInfo copy = new AuthenticatorInfo();
        copy.authenticatorIndex = authenticatorIndex;
        // Lists are shared, not cloned: adding to the copy's asmVersions, attestationTypes,
        // supportedExtensionIDs or tcDisplayPNGCharacteristics also changes the original.
        copy.asmVersions = asmVersions;
        copy.isUserEnrolled = isUserEnrolled;
        copy.hasSettings = hasSettings;
        copy.aaid = aaid;
        copy.assertionScheme = assertionScheme;
        copy.authenticationAlgorithm = authenticationAlgorithm;
        copy.attestationTypes = attestationTypes;
        copy.userVerification = userVerification;
        copy.keyProtection = keyProtection;
        copy.matcherProtection = matcherProtection;
        copy.attachmentHint = attachmentHint;
        copy.isSecondFactorOnly = isSecondFactorOnly;
        copy.isRoamingAuthenticator = isRoamingAuthenticator;
        copy.supportedExtensionIDs = supportedExtensionIDs;
        copy.tcDisplay = tcDisplay;
        copy.tcDisplayContentType = tcDisplayContentType;
        copy.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics;
        copy.title = title;
        copy.description = description;
        copy.icon = icon;
        return copy;
    }
}
