/*
 * Checks that TitleBasedAuthenticatorFilter drops a choice whose title repeats one with the same
 * AAID prefix before '#', keeping the first one and the input order. Four choices go in: 4e4e#4006
 * PIN, 4e4e#4015 PIN, 4e4e#4010 Fingerprint and 1234#0001 PIN. Only the second is dropped, so
 * three come out.
 */
package com.dorrotro.android.uaf.framework.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.dorrotro.android.client.asm.api.uaf.json.AuthenticatorInfo;
import com.dorrotro.android.client.utils.AuthenticatorFilterInParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TitleBasedAuthenticatorFilterTest {

    /**
     * Only aaid and title are set, as only these differ between the choices here.
     */
    private static List<AuthenticatorInfo> choice(String aaid, String title) {
        AuthenticatorInfo info = new AuthenticatorInfo();
        info.aaid = aaid;
        info.title = title;
        return Collections.singletonList(info);
    }

    @Test
    public void sameTitleOfTheSameVendorIsOfferedOnce() {
        AuthenticatorFilterInParams params = new AuthenticatorFilterInParams();
        params.authenticators = new ArrayList<>();
        List<AuthenticatorInfo> pin = choice("4e4e#4006", "PIN");
        List<AuthenticatorInfo> fingerprint = choice("4e4e#4010", "Fingerprint");
        List<AuthenticatorInfo> otherVendorPin = choice("1234#0001", "PIN");
        params.authenticators.add(pin);
        params.authenticators.add(choice("4e4e#4015", "PIN"));
        params.authenticators.add(fingerprint);
        params.authenticators.add(otherVendorPin);

        // params carries no context or activity proxy, so this filter works on the list alone
        // without starting any screen.
        List<List<AuthenticatorInfo>> result = new TitleBasedAuthenticatorFilter().process(params).mAuthenticators;

        // Four in, three out: only the second 4e4e PIN is dropped, and assertSame checks that the
        // kept lists are the originals.
        assertEquals(3, result.size());
        assertSame(pin, result.get(0));
        assertSame(fingerprint, result.get(1));
        assertSame(otherVendorPin, result.get(2));
    }
}
