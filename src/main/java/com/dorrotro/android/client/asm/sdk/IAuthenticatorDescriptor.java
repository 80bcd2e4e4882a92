package com.dorrotro.android.client.asm.sdk;

import com.dorrotro.android.client.asm.api.MatcherProtection;
import com.dorrotro.android.client.asm.api.UserVerification;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Describes an authenticator: its AAIDs (one per key store label), matcher, kernel selector and UI texts.
 */
public abstract class IAuthenticatorDescriptor {

    /**
     * Transaction confirmation display of the authenticator.
     */
    public enum TransactionUI {
        None,
        Text
    }

    /**
     * AAID of the authenticator for one key store label.
     */
    public static class AAIDInfo {
        public String aaid;
        public String label;
    }

    /** AAIDs by label */
    protected final Map<String, AAIDInfo> mAAIDInfoList = new LinkedHashMap<>();

    public Map<String, AAIDInfo> getAAIDInfo() {
        return mAAIDInfoList;
    }

    public abstract Class<? extends IAKSelector> getAuthenticatorSelectorClass();

    /**
     * @return string resource of the description
     */
    public abstract int getDescription();

    /**
     * @return drawable resource of the icon
     */
    public abstract int getIcon();

    public abstract Class<? extends IMatcher> getMatcherClass();

    /**
     * @return string resource of the title
     */
    public abstract int getTitle();

    public abstract EnumSet<UserVerification> getUserVerification();

    public MatcherProtection getMatcherProtection() {
        return MatcherProtection.MATCHER_PROTECTION_SOFTWARE;
    }

    /**
     * @return true when the kernel calls the matcher itself (the key is bound to the user verification)
     */
    public boolean isAKManagedMatcher() {
        return false;
    }

    public boolean hasSettings() {
        return false;
    }

    public TransactionUI getTransactionUIType() {
        return TransactionUI.Text;
    }

    /**
     * @return class names of extension processors of the authenticator, or null
     */
    public ArrayList<String> getExtensionProcessors() {
        return null;
    }
}
