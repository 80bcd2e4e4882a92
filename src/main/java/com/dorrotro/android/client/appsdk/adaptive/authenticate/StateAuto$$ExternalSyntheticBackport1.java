package com.dorrotro.android.client.appsdk.adaptive.authenticate;

import java.util.List;

/**
 * D8 backport of {@code List.of(Object...)} that the UIConfigTags backports call; the same
 * unmodifiable, null-rejecting list as {@link ImmutableListBuilder#fromArray(Object[])}.
 */
public final /* synthetic */ class StateAuto$$ExternalSyntheticBackport1 {
    public static /* synthetic */ List m(Object[] p0) {
        return ImmutableListBuilder.fromArray(p0);
    }
}
