/*
 * Builds display titles and icons for method groups. Each group is keyed by its method types,
 * sorted case-insensitively and joined with "|". MethodUIFactory turns that key and the first
 * method's name into a title and an icon. When another group in the list shares the same title,
 * the group's first method name is appended to tell them apart.
 */
package com.dorrotro.android.client.appsdk.adaptive;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MethodNameUtils
{
    public static final String TAG = "MethodNameUtils";

    public static class MethodInfo
    {
        public final String title;
        public final String icon;
        public final List<AdaptiveMethod> group;

        MethodInfo(String title, String icon, List<AdaptiveMethod> group) {
            this.title = title;
            this.icon = icon;
            this.group = group;
        }
    }

    /**
     * Bubble-sorts an array copy by type ignoring case, so the input list keeps its order. For
     * example, types "TOTP" and "FIDO Auth" give "FIDO Auth|TOTP"; an empty list gives "".
     */
    @NonNull
    private static String joinSortedTypes(List<AdaptiveMethod> methods) {
        boolean sorted = false;
        AdaptiveMethod[] methodArr = methods.toArray(new AdaptiveMethod[0]);
        while (!sorted) {
            sorted = true;
            for (int i = 0; i < methods.size() - 1; i++)
            {
                if (methodArr[i].type.compareToIgnoreCase(methodArr[i + 1].type) > 0) {
                    AdaptiveMethod tmp = methodArr[i];
                    methodArr[i] = methodArr[i + 1];
                    methodArr[i + 1] = tmp;
                    sorted = false;
                }
            }
        }
        List<AdaptiveMethod> list = new ArrayList<>();
        Collections.addAll(list, methodArr);

        final StringBuilder types = new StringBuilder();
        for(int i = 0; i < list.size(); i++) {
            if (i > 0) {
                types.append("|");
            }
            types.append(list.get(i).type);
        }
        return types.toString();
    }

    @NonNull
    public static String getExtendedGroupTitle(List<List<AdaptiveMethod>> groups, List<AdaptiveMethod> methodGroup, MethodUIFactory.Operation operation, Context context) {
        final String methodTypes = joinSortedTypes(methodGroup);
        // The group must hold at least one method, as must every group in groups.
        final AdaptiveMethod firstShort = methodGroup.get(0);
        final String title = MethodUIFactory.getInstance().getTitle(methodTypes, firstShort.name, operation, context);

        StringBuilder finalTitle = new StringBuilder(title);
        // If two or more groups have the same title - add their names to the title
        boolean firstTitleFound = false;
        // Counts groups with the same title, and the name is appended only on the second match.
        // When methodGroup is itself in groups, a unique title matches once and stays unchanged.
        // Example: two groups both titled "Fingerprint" and named X and Y become "Fingerprint (X)"
        // and "Fingerprint (Y)".
        for(List<AdaptiveMethod> group : groups) {
            final String groupTitle = MethodUIFactory.getInstance().getTitle(joinSortedTypes(group), group.get(0).name, operation, context);
            if (!groupTitle.equals(title)) {
                // Other title, ignore
                continue;
            }
            if (!firstTitleFound) {
                // First such title found, ignore
                firstTitleFound = true;
                continue;
            }
            // Same group title, append group name
            finalTitle.append(" (").append(methodGroup.get(0).name).append(")");
            break; // 3 or more same texts, all have appended names, nothing to do
        }

        return finalTitle.toString();
    }

    /**
     * Produces one MethodInfo per group, in the same order, with each group's title checked
     * against the whole list.
     */
    public static List<MethodInfo> getMethodInfoList(List<List<AdaptiveMethod>> groups, MethodUIFactory.Operation operation, Context context) {
        List<MethodInfo> methods = new ArrayList<>();

        for (List<AdaptiveMethod> methodGroup: groups) {
            methods.add(new MethodInfo(
                getExtendedGroupTitle(groups, methodGroup, operation, context),
                MethodUIFactory.getInstance().getIcon(joinSortedTypes(methodGroup), methodGroup.get(0).name, context),
                methodGroup)
            );
        }

        return methods;
    }
}
