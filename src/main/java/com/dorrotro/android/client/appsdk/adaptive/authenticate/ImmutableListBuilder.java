/*
 * Copies an array's elements into a new list and returns that list wrapped as an unmodifiable
 * view.
 */
package com.dorrotro.android.client.appsdk.adaptive.authenticate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class ImmutableListBuilder 
{
    public static List fromArray(Object[] array) 
        {
          final List list = new ArrayList(array.length);
          for (Object each : array) {
            // Any null element throws NullPointerException, so no list is returned.
            list.add(Objects.requireNonNull(each));
          }
          return Collections.unmodifiableList(list);
        }}
