package com.dorrotro.android.client.appsdk.adaptive;

import java.util.List;

/**
 * Describes whether a method of the given type (and name, if set) is started without the user selecting it.
 */
public class MethodBehavior {

    public enum AutoTrigger {
        ALWAYS,     // start even when other methods are offered
        SINGLE,     // start only when it is the only method offered
        NEVER       // never start automatically
    }

    private final String type;
    private final String name;
    private final AutoTrigger autoTrigger;

    public MethodBehavior(String type, String name, AutoTrigger autoTrigger) {
        this.type = type;
        this.name = name;
        this.autoTrigger = autoTrigger;
    }

    /**
     * Returns the auto trigger of the first behavior matching the method's type and name (a behavior without a name
     * matches every name), or SINGLE when none matches.
     */
    public static AutoTrigger getAutoTrigger(List<MethodBehavior> behaviors, AdaptiveMethod method) {
        if (behaviors != null && method != null) {
            for (MethodBehavior behavior : behaviors) {
                if (behavior.type.equals(method.type) && (behavior.name == null || behavior.name.equals(method.name))) {
                    return behavior.autoTrigger;
                }
            }
        }
        return AutoTrigger.SINGLE;
    }
}
