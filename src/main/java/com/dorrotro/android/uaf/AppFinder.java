/*
 * Finds installed apps that answer the UAF operation intent, either as activities or as services,
 * matched against the MIME type given at construction. For the client MIME type, a configured
 * custom client package, if set, replaces type matching with a query limited to that package. Each
 * lookup drops packages that begin with two fixed name prefixes. Callers can then remove intent
 * apps that also offer the service with removeAidlApps, or keep only system apps with
 * removeUserApps.
 */
package com.dorrotro.android.uaf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.dorrotro.android.client.utils.AppSDKConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppFinder {

    // Action for the FIDO_OPERATION Intent filter for activities
    public static final String INTENT_ACTION = "org.fidoalliance.intent.FIDO_OPERATION";

    // Action for the FIDO_OPERATION Intent filter for services
    public static final String SERVICE_ACTION = "org.fidoalliance.aidl.FIDO_OPERATION";

    // MIME types for the above Intent filter
    public static final String MIME_TYPE_CLIENT = "application/fido.uaf_client+json";
    public static final String MIME_TYPE_ASM = "application/fido.uaf_asm+json";

    // Injected attributes
    private final Context context;
    /**
     * Used as the intent type only when no package is set, and also decides whether the custom
     * client setting applies.
     */
    private final String mimeType;

    public AppFinder(Context context, String mimeType) {
        this.context = context;
        this.mimeType = mimeType;
    }

    @SuppressLint("QueryPermissionsNeeded")
    private List<ResolveInfo> queryApps(String action, String pkg) {
        final Intent intent = new Intent();
        intent.setAction(action);
        // With a package set, the intent carries no type, so matching uses the action and that
        // package only.
        if (pkg == null) {
            intent.setType(mimeType);
        } else {
            intent.setPackage(pkg);
        }
        List<ResolveInfo> resolveInfos;
        // The action picks a service or an activity query; any other action throws, so only the
        // two constants are valid.
        if (action.equals(SERVICE_ACTION)) {
            // GET_RESOLVED_FILTER makes each ResolveInfo include the filter that matched it.
            resolveInfos = context.getPackageManager().queryIntentServices(intent, PackageManager.GET_RESOLVED_FILTER);
        } else if (action.equals(INTENT_ACTION)) {
            resolveInfos = context.getPackageManager().queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
        } else {
            throw new IllegalArgumentException("unexpected action");
        }
        // A null result becomes an empty mutable list, so callers can iterate and remove entries
        // without null checks.
        if (resolveInfos == null) {
            resolveInfos = new ArrayList<>();
        }
        return resolveInfos;
    }

    public List<ResolveInfo> getIntentApps() {

        String pkg = null;
        // The custom client applies only to the client MIME type; a finder built with the ASM type
        // always queries by type.
        if (MIME_TYPE_CLIENT.equals(mimeType) && AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.customClient) != null) {
            pkg = AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.customClient).getAsString();
        }

        final List<ResolveInfo> resolveInfos = queryApps(INTENT_ACTION, pkg);
        if (!resolveInfos.isEmpty()) {
            // False because activity results carry activityInfo, and the flag must match the kind
            // of query or the filter reads a null field.
            removeSamsungApps(resolveInfos, false);
        }
        return resolveInfos;
    }

    public List<ResolveInfo> getServiceApps() {
        String pkg = null;
        if (MIME_TYPE_CLIENT.equals(mimeType) && AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.customClient) != null) {
            pkg = AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.customClient).getAsString();
        }

        final List<ResolveInfo> resolveInfos = queryApps(SERVICE_ACTION, pkg);

        if (!resolveInfos.isEmpty()) {
            // True because service results expose serviceInfo rather than activityInfo.
            removeSamsungApps(resolveInfos, true);
        }
        return resolveInfos;
    }

    /**
     * Expects entries from getIntentApps. For each service app it strips intent apps from the same
     * package, leaving activity-only apps. Every call runs a fresh service query, and with n
     * services and m intent apps it makes up to n×m comparisons.
     */
    public void removeAidlApps(List<ResolveInfo> intentApps) {
        for (final ResolveInfo serviceInfo : getServiceApps()) {
            final String pkg = serviceInfo.serviceInfo.applicationInfo.packageName;
            final Iterator<ResolveInfo> it = intentApps.iterator();
            while (it.hasNext()) {
                if (it.next().activityInfo.applicationInfo.packageName.equals(pkg)) {
                    it.remove();
                }
            }
        }
    }

    public void removeUserApps(List<ResolveInfo> resolveInfos) {

        final Iterator<ResolveInfo> iterator = resolveInfos.iterator();
        while (iterator.hasNext()) {

            final ResolveInfo resolveInfo = iterator.next();

            final ApplicationInfo applicationInfo;

            // Takes whichever component info is present, so this method accepts both activity and
            // service results.
            if (resolveInfo.activityInfo != null) {
                applicationInfo = resolveInfo.activityInfo.applicationInfo;
            } else {
                applicationInfo = resolveInfo.serviceInfo.applicationInfo;
            }

            // Only the FLAG_SYSTEM bit is tested: flags containing it keep the entry, and any
            // other value removes it.
            final boolean systemApp = (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;

            if (!systemApp) {
                iterator.remove();
            }
        }
    }

    private void removeSamsungApps(List<ResolveInfo> resolveInfos, boolean isService) {
        final Iterator<ResolveInfo> iterator = resolveInfos.iterator();
        while (iterator.hasNext()) {
            final ResolveInfo resolveInfo = iterator.next();
            final String pkg;
            if (isService) {
               pkg = resolveInfo.serviceInfo.packageName;
            } else {
                pkg = resolveInfo.activityInfo.packageName;
            }
            // The trailing dots make the match exact to a segment: "com.sec.foo" is removed, while
            // "com.second.app" is kept.
            if (pkg.startsWith("com.samsung.") || pkg.startsWith("com.sec.")) {
                iterator.remove();
            }
        }
    }
}
