/*
 * Arranges the selected methods into display groups based on the factory's configured groups.
 * groupMethods first strips every method whose type and name is not selected, dropping groups that
 * become empty. It then walks the selected methods in order, refreshing the matching grouped
 * method with the selected one's data or placing it alone in a new group. The returned set keeps
 * first-seen order and holds each group once.
 */
package com.dorrotro.android.client.appsdk.adaptive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class MethodGroups {

    private List<List<AdaptiveMethod>> groups;

    Set<List<AdaptiveMethod>> groupMethods(List<AdaptiveMethod> selectedMethods) {

        // The list returned by the factory is changed in place by the removals and additions
        // below.
        groups = MethodUIFactory.getInstance().getGroups();

        // Remove methods not selected in this call from the groups
        for (Iterator<List<AdaptiveMethod>> i = groups.iterator(); i.hasNext();) {
            List<AdaptiveMethod> methodGroup = i.next();
            for(Iterator<AdaptiveMethod> j = methodGroup.iterator(); j.hasNext(); ) {
                AdaptiveMethod method = j.next();
                boolean methodFound = false;
                for (AdaptiveMethod selectedMethod: selectedMethods) {
                    if (selectedMethod.isSameTypeName(method)) {
                        methodFound = true;
                        break;
                    }
                }
                if (!methodFound) {
                    j.remove();
                }
            }
            // Removed last method, no groups to display
            if (methodGroup.size() == 0) {
                i.remove();
            }
        }

        // Add methods not in the groups as new groups and update existing methods in the group
        Set<List<AdaptiveMethod>> newSortedGroups = new LinkedHashSet<>();
        for (AdaptiveMethod method: selectedMethods) {
            List<AdaptiveMethod> group = null;
            boolean methodFound = false;
            for(Iterator<List<AdaptiveMethod>> i = groups.iterator(); i.hasNext(); ) {
                group = i.next();
                for(Iterator<AdaptiveMethod> j = group.iterator(); j.hasNext(); ) {
                    AdaptiveMethod m = j.next();
                    if (m.isSameTypeName(method)) {
                        // Copies the selected method's data into the grouped entry, so the group
                        // holds current values.
                        m.copyFrom(method);// Update method
                        methodFound = true;
                        break;
                    }
                }
                if (methodFound) {
                    break;
                }
            }
            // Group not found, create new group
            if (!methodFound) {
                group = new ArrayList<>();
                group.add(method);
                groups.add(group);
            }
            // Example: selected [A,B,C] with a configured group [A,B] yields {[A,B],[C]}. A and B
            // both map to the same group, which the set keeps only once.
            newSortedGroups.add(group);
        }
        return newSortedGroups;
    }
}
