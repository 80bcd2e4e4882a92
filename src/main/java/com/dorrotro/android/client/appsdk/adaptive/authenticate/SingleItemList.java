/*
 * Wraps one object in an unmodifiable single-element list; a null object throws.
 */
package com.dorrotro.android.client.appsdk.adaptive.authenticate;

import java.util.List;

public final class SingleItemList 
{
    public static List create(Object obj) 
        {
          return ImmutableListBuilder.fromArray(new Object[] {obj});
        }
}
