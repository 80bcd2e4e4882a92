/*
 * Packs its two arguments, in order, into a two-element Object array and returns the List that the
 * m helper of StateAuto$$ExternalSyntheticBackport1 builds from that array.
 */
package com.dorrotro.android.client.utils;

import com.dorrotro.android.client.appsdk.adaptive.authenticate.StateAuto$$ExternalSyntheticBackport1;

import java.util.List;

public final /* synthetic */ class UIConfigTags$$ExternalSyntheticBackport3 {
    public static /* synthetic */ List m(Object p0, Object p1) {
        return StateAuto$$ExternalSyntheticBackport1.m(new Object[]{p0, p1});
    }
}
