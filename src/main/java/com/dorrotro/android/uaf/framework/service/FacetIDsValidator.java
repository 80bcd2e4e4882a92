/*
 * Decides which facet ID represents a caller and whether that facet ID may act for a given App ID.
 * validateCaller derives a candidate facet ID in one of three ways: from a web origin (cut down to
 * scheme, host and any non-default port, with a trailing slash), from the facet ID that AppUtils
 * computes for the calling package, or, on API 23 and above, from the referrer of an allowed
 * browser. It then hands the candidate to verifyFacetId. verifyFacetId accepts the ID on a blank
 * App ID, on an exact match with a non-HTTPS App ID, for a local request, or when the host
 * matches. Otherwise it looks the ID up in a trusted facets list downloaded from the App ID URL
 * and cached in a preferences file named after a hash of the App ID. Rejections are thrown as
 * UafException.
 */
package com.dorrotro.android.uaf.framework.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.garletra.android.framework.service.Mfac;
import com.garletra.uaf.ver0100.types.TrustedFacets;
import com.garletra.uaf.ver0100.types.UafException;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.dorrotro.android.client.asm.api.uaf.json.Version;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.AppUtils;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.HttpClient;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Outcome;
import com.dorrotro.android.client.utils.StrictTypeAdapter;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;

public class FacetIDsValidator {

    /**
     * values() yields CheckDefaultPeriod first, so verifyFacetId checks the cached list before it
     * forces a download.
     */
    private enum CacheUpdateStrategy {CheckDefaultPeriod, ForceUpdate}

    /**
     * Static, so it is filled once per process from the publicSuffixList config entry, one suffix
     * per line. It stays empty when that entry is empty.
     */
    private static Set<String> publicSuffixes;

    // Preferences file unique to each AppID
    private SharedPreferences preferences;

    private final String appId;
    private final Context context;

    /**
     * appId may be null or empty, in which case verifyFacetId accepts any facet ID.
     */
    public FacetIDsValidator(String appId, Context context) {
        this.context = context;
        this.appId = appId;
    }

    /**
     * Returns facetId unchanged when it is accepted and throws UafException otherwise. isHttps is
     * true only for facet IDs that came from a web origin or referrer, and fromUid marks a local
     * request. Callers are validateCaller's last line and its referrer path.
     */
    private String verifyFacetId(String facetId, boolean isHttps, boolean fromUid, Version appVersion)  {

        Logger.d("FacetIDsValidator", String.format("Checking facet ID: facetID=%s AppID=%s", facetId, appId));

        // A blank App ID accepts any facet ID.
        if (appId == null || appId.length() == 0) {
            Logger.d("FacetIDsValidator", "Facet ID trusted because App ID is blank");
            return facetId;
        }

        if (!isHttpsUrl(appId)) {
            // In case the App ID is not HTTPS URL, there is nothing to check except that the facetID
            // matches App ID.
            if (!facetId.equals(appId)) {
                throw new UafException(Outcome.PROTOCOL_ERROR, "App ID is not HTTPS");
            }

            Logger.d("FacetIDsValidator", "Facet ID trusted because it matches the App ID");
            return facetId;
        }

        // Local requests are trusted without further checks
        if (fromUid) {
            Logger.d("FacetIDsValidator", "Facet ID trusted because this is a local request");
            return facetId;
        }

        // Strategy #1: If App ID host equals to facet ID host, return it right away
        try {
            if (isHttps && new URL(appId).getHost().compareToIgnoreCase(new URL(facetId).getHost()) == 0) {
                Logger.d("FacetIDsValidator", "Facet ID trusted because the host matches the App ID");
                return facetId;
            }
        } catch (MalformedURLException e) {
            throw new UafException(Outcome.APP_NOT_FOUND, "App ID is an invalid URL");
        }

        // Strategy #2: Look the facet ID up in the trusted facets list published at the App ID
        if (Mfac.Instance().getContext() != null){
            preferences = Mfac.Instance().getContext().getSharedPreferences(getPreferencesFileName(), Context.MODE_PRIVATE);
        } else {
            preferences = context.getSharedPreferences(getPreferencesFileName(), Context.MODE_PRIVATE);
        }


        // First pass: refresh only if the cache has expired, then look the ID up. Second pass:
        // download unconditionally and look again. So an ID missing from a stale-but-unexpired
        // cache still gets one fresh download before rejection.
        for (CacheUpdateStrategy strategy : CacheUpdateStrategy.values()) {
           updateTrustedFacets(strategy, appId, appVersion,0);
            // If the facet ID is found in the website's list of trusted facet IDs, return it.
            if (isFacetIdListed(facetId)) {
                Logger.d("FacetIDsValidator", "Facet ID trusted because it is in the list");
                return facetId;
            }
        }

        throw new UafException(Outcome.APP_NOT_FOUND, "Facet ID is not trusted");
    }

    /**
     * Returns the longest suffix in the list that the URL's host ends with at a label boundary. It
     * returns "" when the list is empty, and null when nothing matches or the URL does not parse.
     */
    private String findPublicSuffix(String url){
        synchronized (this) {
            if (publicSuffixes == null) {
                publicSuffixes = new HashSet<>();
                String list = AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.publicSuffixList).getAsString();
                if (!list.isEmpty()){
                    String[] dummy = list.split("\n");
                    publicSuffixes.addAll(Arrays.asList(dummy));
                }
            }
        }

        // empty list, no checking needed
        if (publicSuffixes.isEmpty()){
            // Every host ends with "", so matchesHostSuffix then accepts every HTTPS ID.
            return "";
        }

        Logger.i("FacetIDsValidator", "TLD checking is enabled.");
        try
        {
            String host = new URL(url).getHost();

            // Strip one leading label at a time until a listed suffix is found
            int offset = -1;
            // Trace for host login.example.co.uk with co.uk listed. The first pass tests the whole
            // host. Then indexOf('.') gives 5, the next substring(6) gives example.co.uk, and the
            // one after gives co.uk, which is returned.
            do{
                offset++;
                host = host.substring(offset);
                if (publicSuffixes.contains(host)){
                    return host;
                }
                offset = host.indexOf('.');
            } while (offset != -1);
        }
        catch (MalformedURLException ex)
        {
            Logger.e("FacetIDsValidator", "Failed to parse URL", ex);
        }

        // A null suffix makes matchesHostSuffix reject every HTTPS ID, while Android IDs still
        // pass.
        return null;
    }

    /**
     * Matches facetId against the comma-joined "ids" entry written by updateTrustedFacets. When
     * both sides parse as URLs, only scheme and authority are compared, ignoring case. Otherwise
     * the strings must be equal.
     */
    private boolean isFacetIdListed(String facetId)
    {
        String idsLine = preferences.getString("ids", null);
        // process scheme+host+port of facetId
        URL facetURL;
        String faxis = null;
        try {
            facetURL = new URL(facetId);
            faxis = facetURL.getProtocol() + "://" + facetURL.getAuthority();
            Logger.d("FacetIDsValidator", "facetURL scheme+host+port: " + faxis);
        } catch (MalformedURLException ex) {
            // not a URL, compared as is below
        }
        URL axisURL = null;
        if (idsLine == null || idsLine.length() == 0) {
            Logger.i("FacetIDsValidator", "IDS list is empty");
            return false;
        } else {
            // The stored string ends with a comma. String.split drops the trailing empty string,
            // so no blank entry is compared.
            String[] list = idsLine.split(",");
            for (String s : list) {
                if (faxis != null) {
                    try {
                        axisURL = new URL(s);
                        if (faxis.equalsIgnoreCase(axisURL.getProtocol() + "://" + axisURL.getAuthority())) {
                            return true;
                        }
                    } catch (MalformedURLException ex) {
                        // not a URL, compared as is below
                    }
                }
                // IDs with a scheme java.net.URL does not know, such as android:apk-key-hash:...,
                // fail to parse above and are matched here by exact text.
                if (facetId.equals(s)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * True only when the URL parses and its protocol is https. Input that fails to parse is logged
     * and treated as not HTTPS.
     */
    private static boolean isHttpsUrl(String url) {

        try {
            URL u = new URL(url);
            return "https".equals(u.getProtocol());
        } catch (MalformedURLException e) {
            Logger.w("FacetIDsValidator", url + " Invalid URL.");
        }
        return false;
    }

    /**
     * Calculates FacetID for the caller
     * @return FacetID string
     */
    public String validateCaller(int callerPid, int callerUid, ActivityProxy activity, final String originFacetID, boolean fromUid, Version uafVersion)  {

        // Returns the verified facet ID or throws UafException. A non-null originFacetID means a
        // web origin relayed by a browser. A null one means the caller's own app facet ID is used.
        String facetId;
        boolean isHttps = false;

        if (originFacetID != null) {

            if (!isHttpsUrl(originFacetID)) {
                throw new UafException(Outcome.APP_NOT_FOUND, "Origin is not HTTPS.");
            }

            facetId = originFacetID;

            // For an activity request, the calling package must be an allowed browser and must
            // declare ACT_AS_WEB_BROWSER. For a local request (fromUid), the permission is instead
            // checked at runtime for the caller's pid and uid.
            if (!fromUid) {
                // The caller must be an allowed browser that requests the ACT_AS_WEB_BROWSER permission

                String callingPackage = activity.getCallingPackage();
                if (!isAllowedBrowser(AppUtils.computeFacetID(context, callingPackage, AppUtils.Algorithm.SHA1))) {
                    // caller is not among allowed browsers list
                    throw new UafException(Outcome.FAILURE, "Access denied: " + callingPackage + " is not allowed.");
                }

                PackageManager packageManager = context.getPackageManager();

                String checkPermission = "";
                // Without an activity the permission list is never read, so checkPermission stays
                // "" and the check below throws.
                if (activity.hasActivity()) {
                    String callingPkg = activity.getCallingPackage();
                    try {
                        PackageInfo packageInfo = packageManager.getPackageInfo(callingPkg, PackageManager.GET_PERMISSIONS);
                        String[] requestedPermissions = packageInfo.requestedPermissions;

                        if (requestedPermissions != null) {
                            for (String permission : requestedPermissions) {
                                if (permission.matches("org.fidoalliance.uaf.permissions.ACT_AS_WEB_BROWSER")) {
                                    checkPermission = permission;
                                    break;
                                }
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        Logger.e("FacetIDsValidator", "Failed to get requestedPermissions for " + callingPkg, e);
                    }
                }

                if (!checkPermission.matches("org.fidoalliance.uaf.permissions.ACT_AS_WEB_BROWSER")) {
                    throw new UafException(Outcome.FAILURE, "ACT_AS_WEB_BROWSER permission denied");
                }
            }
            else if (context.checkPermission("org.fidoalliance.uaf.permissions.ACT_AS_WEB_BROWSER", callerPid, callerUid) != PackageManager.PERMISSION_GRANTED)
            {
                throw new UafException(Outcome.FAILURE, "ACT_AS_WEB_BROWSER permission denied");
            }

            try {
                URI uri = new URI(originFacetID);
                String path = uri.getPath();

                if (path.length() > 0) {
                    int pathStart = originFacetID.indexOf('/', originFacetID.indexOf("//") + 2);
                    facetId = originFacetID.substring(0, pathStart);
                }

                // Remove port if it is the default one
                int port = uri.getPort();

                if ((port != -1) && uri.getScheme().equalsIgnoreCase("https"))
                {
                    if (port == 443)
                    {
                        String[] split = facetId.split(":443");
                        facetId = split[0];
                    }
                }

                if (!facetId.endsWith("/")) {
                    facetId += "/";
                }
            } catch (URISyntaxException e) {
                // A null facetId here sends control to the referrer lookup below instead of
                // verifyFacetId.
                facetId = null;
                Logger.e("FacetIDsValidator", "Error while resolving FacetID", e);
            }

            // Set even when parsing failed. It enables the host comparison in verifyFacetId.
            isHttps = true;

        } else {
            // from == null
            String packageName = null;
            if (fromUid) {
                PackageManager packageManager = context.getPackageManager();
                String[] packageNames = packageManager.getPackagesForUid(callerUid);

                try {
                    if (packageNames != null) {
                        PackageInfo packageInfo;

                        // Only the first package sharing the uid is used.
                        packageInfo = packageManager.getPackageInfo(packageNames[0], 0);
                        packageName = packageInfo.packageName;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.e("FacetIDsValidator", "Failed to get packageName", e);
                }

            } else {
                packageName = activity.getCallingPackage();
            }

            if (packageName != null) {
                facetId = AppUtils.computeFacetID(context, packageName, AppUtils.Algorithm.SHA1);
            } else {
                facetId =  null;
            }
        }

        // Try to get from referrer (only for Android M or above)
        if (facetId == null) {

            // The referrer lookup runs only on API 23 and above. On older versions a missing facet
            // ID goes straight to the exception below.
            if (Build.VERSION.SDK_INT < 23) {
                Logger.e("FacetIDsValidator", "App links are not supported in this SDK version.");
            } else {

                Logger.d("FacetIDsValidator", "Trying mReferrer for App Links approved browser");

                if (activity.hasActivity()) {
                    String possibleAppId = activity.getRefAppPackage();

                    if (possibleAppId != null) {

                        Logger.d("FacetIDsValidator", "Possible browser caller is: " + possibleAppId);

                        possibleAppId = AppUtils.computeFacetID(context, possibleAppId, AppUtils.Algorithm.SHA1);

                        // The referrer is trusted only when the referring package's computed facet
                        // ID is in the allowedBrowsers config.
                        if (isAllowedBrowser(possibleAppId)){

                            String referrer = activity.getReferrer() != null ? activity.getReferrer().toString() : null;

                            // An android-app referrer names an app, not a page, so the page URL is
                            // read from a browser-specific intent extra instead. That extra may be
                            // null.
                            if (referrer != null && referrer.startsWith("android-app")) {
                                referrer = activity.getIntent().getStringExtra("com.huawei.browser.appfilterctrl");
                            }

                            if (referrer != null) {

                                Logger.d("FacetIDsValidator", "facetURL from getReferrer() is: " + referrer);

                                String faxis = null;
                                URL facetURL;

                                try {
                                    facetURL = new URL(referrer);
                                    faxis = facetURL.getProtocol() + "://" + facetURL.getAuthority();
                                } catch (MalformedURLException ex) {
                                    // no facet ID can be derived from the referrer
                                }

                                if (faxis != null) {
                                    faxis = faxis.toLowerCase();
                                    // The result is already verified and is returned directly
                                    // below, without a second verifyFacetId call.
                                    facetId = verifyFacetId(faxis, true, fromUid, uafVersion);
                                }

                            }
                        }
                    }
                }
            }

            if (facetId == null) {
                throw new UafException(Outcome.APP_NOT_FOUND, "Failed to retrieve facetID");
            }
            return facetId;
        }

        // Reached for web origins that normalized successfully and for app facet IDs. For app
        // facet IDs isHttps is false.
        return verifyFacetId(facetId, isHttps, fromUid, uafVersion);
    }

    /**
     * True only when facetId exactly equals one of the strings in the allowedBrowsers config
     * array. A missing entry or a null facetId gives false.
     */
    private Boolean isAllowedBrowser(String facetId)
    {
        if (facetId == null)
        {
            return false;
        }
        else
        {
            JsonElement browsers = AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.allowedBrowsers);

            if(browsers != null){
                JsonArray browsersArray = browsers.getAsJsonArray();

                for (JsonElement jo : browsersArray) {
                    if(facetId.equals(jo.getAsString())){
                        return true; // caller successfully found among allowed!
                    }
                }
            }
        }

        return false;
    }

    /**
     * Downloads the trusted facets list from appId and stores it in preferences as "ids" and
     * "expireTime". Redirects recurse with a new appId, and only the level that does not redirect
     * writes the result. Every failure stores an empty list, because the finally block still
     * writes the empty builder.
     */
    private void updateTrustedFacets(CacheUpdateStrategy strategy,
                                                     String appId,
                                                     Version uafVersion,
                                                     int loopCount) {
        // expireTime defaults to 0, so the first CheckDefaultPeriod call for a new App ID always
        // downloads.
        if (strategy == CacheUpdateStrategy.ForceUpdate || (strategy == CacheUpdateStrategy.CheckDefaultPeriod && new Date().getTime() > preferences.getLong("expireTime", 0))) {

            Logger.i("FacetIDsValidator", "Need to update TrustedFacets list based on " + strategy + " policy");
            boolean isRedirect = false;
            SharedPreferences.Editor editor;
            StringBuilder line = new StringBuilder();
            // Expires parameter
            long expireTime = 0;

            try {

                HttpClient httpClient = HttpClient.createInstance(context).setMethod(HttpClient.HttpMethod.GET).setUrl(appId);

                JsonElement allowedSslProtocolsElement = Mfac.Instance().getConfig().get(AppSDKConfig.Key.allowedSslProtocols);
                String[] allowedSslProtocols = allowedSslProtocolsElement != null ? new Gson().fromJson(allowedSslProtocolsElement, String[].class) : null;

                httpClient.setAllowedSSLProtocols(allowedSslProtocols);

                // Redirects are handled by hand below, so each hop can be checked for the FIDO
                // redirect header and an HTTPS Location.
                httpClient.setFollowRedirects(false);
                httpClient.addHeader("Accept", "application/fido.trusted-apps+json");

                httpClient.sendRequest();

                int status = httpClient.getStatusCode();


                // A 3xx response is followed only when FIDO-AppID-Redirect-Authorized is "true"
                // and Location is HTTPS. Otherwise it is logged and an empty list is stored.
                if (status >= 300 && status < 400) {

                    Logger.i("FacetIDsValidator", "HTTP response status:" + status);
                    String redAuthorized = httpClient.getHeader("FIDO-AppID-Redirect-Authorized",0);
                    if ((redAuthorized != null) && redAuthorized.matches("true"))
                    {
                        String newLocation = httpClient.getHeader("Location",0);
                        if (newLocation != null && isHttpsUrl(newLocation))
                        {
                            // Handle redirection
                            isRedirect = true;
                            // With loopCount 0 to 4 the call recurses, so at most five redirects
                            // are followed. At the limit isRedirect is already true, so no level
                            // writes, and the preferences keep their previous contents.
                            if (loopCount < 5) { // in case we have loops in redirection, just return empty list
                                updateTrustedFacets(strategy, newLocation, uafVersion, ++loopCount);
                            } else {
                                Logger.e("FacetIDsValidator", "Failed to get FacetIDs list - too much redirections!");
                            }
                        }
                    }

                    if (!isRedirect) {
                        Logger.e("FacetIDsValidator", "Missing or incomplete FIDO-AppID-Redirect-Authorized header");
                    }

                } else if (status == 200) {
                    // Process response
                    Scanner s = new Scanner(httpClient.getResponse()).useDelimiter("\\A");
                    // The \A delimiter matches only at the start of input, so the single token is
                    // the whole response body. An empty body gives null.
                    String facetIDsString = s.hasNext() ? s.next() : null;
                    s.close();

                    if (facetIDsString == null || facetIDsString.length() == 0) {
                        Logger.e("FacetIDsValidator", "The response is empty");
                    } else {
                        Logger.i("FacetIDsValidator", "facetID file:" + facetIDsString);

                        // A JsonParseException here is caught below, which stores an empty list.
                        TrustedApps trustedApps = StrictTypeAdapter.GsonBuilder().create().fromJson(facetIDsString, TrustedApps.class);
                        if (trustedApps.isValid()) {

                            TrustedFacets[] trustedFacetsList = trustedApps.trustedFacets;
                            // Only items whose version is 1.0 or 1.1 are considered.
                            Version fidoVersion10 = new Version((short) 1, (short) 0);
                            Version fidoVersion11 = new Version((short) 1, (short) 1);

                            // Public suffix of the App ID host that accepted IDs must end with
                            String exSuffix = findPublicSuffix(this.appId);

                            // Only the first trustedFacets item of a supported version is used
                            for (TrustedFacets trustedFacets : trustedFacetsList) {
                                // We only trust v1.0 and v1.1 of FIDO spec
                                if (!trustedFacets.version.equals(fidoVersion10) && !trustedFacets.version.equals(fidoVersion11))
                                    continue;

                                // Each ID is kept only if matchesHostSuffix accepts it against the
                                // public suffix of the original App ID (this.appId), even after a
                                // redirect. Kept IDs are joined with a trailing comma each.
                                List<String> ids = trustedFacets.ids;
                                if (ids != null) {
                                    for (String id : ids) {
                                        // Checking host against public suffix list
                                        if (matchesHostSuffix(id, exSuffix)) {
                                            line.append(id); // comma is needed for serialization in isFacetIdListed()!
                                            line.append(",");
                                        }
                                    }
                                }
                                // The loop stops after the first item with a supported version, so
                                // IDs in later items are ignored.
                                break;
                            }

                            String expires = httpClient.getHeader("Expires", 0);

                            // A missing Expires header or a value of 0 leaves expireTime at 0.
                            // Every later CheckDefaultPeriod call then downloads again.
                            if (expires != null && !expires.equals("0"))
                                expireTime = parseExpiresHeader(expires);
                            else {
                                Logger.w("FacetIDsValidator", "\"Expires\" header is missing. An update will be enforced for each request");
                            }
                        } else {
                            Logger.e("FacetIDsValidator", "Trusted apps structure is invalid");
                        }
                    }
                } else {
                    Logger.e("FacetIDsValidator", "Unexpected HTTP response status:" + status);
                }

            } catch (IOException e) {
                Logger.e("FacetIDsValidator", "Failed to retrieve TrustedFacets list", e);
            } catch (JsonParseException e){
                Logger.e("FacetIDsValidator", "Failed at parsing TrustedFacets JSON", e);
            } catch (CertificateEncodingException e) {
                Logger.e("FacetIDsValidator", "Failed to encode HTTPS certificate.", e);
            } finally {
                // Store array of item values with delimiter ","
                if (!isRedirect) {
                    // This write replaces any earlier list, so a failed download clears previously
                    // trusted IDs.
                    editor = preferences.edit();
                    editor.putString("ids", line.toString());
                    editor.putLong("expireTime", expireTime);
                    editor.apply();
                    Logger.i("FacetIDsValidator", "Updated Preferences:\n" + preferences.getAll());
                }
            }
        } else {
            Logger.i("FacetIDsValidator",  "TrustedFacets list is up to date.");
        }
    }

    /**
     * The preferences file name is the lowercase hex SHA-1 of appId, 40 characters, so each App ID
     * gets its own cache. It returns null if SHA-1 is unavailable.
     */
    private String getPreferencesFileName(){
        try
        {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(appId.getBytes(Charsets.utf8Charset), 0, appId.length());
            byte[] sha1hash = sha1.digest();

            // Lowercase hex encoding of the hash
            StringBuilder sb = new StringBuilder();
            for (byte b : sha1hash) {
                // The inner loop runs twice per byte, high nibble then low nibble. Values 0 to 9
                // map to '0' to '9' (+48) and 10 to 15 map to 'a' to 'f' (+87). Byte 0x3F becomes
                // "3f".
                for (int i = 1, l = (b >>> 4) & 0xF; i >= 0; --i, l = b & 0xF) {
                    sb.append(l <= 9 ? (char)(l + 48) : (char)(l + 87));
                }
            }

            Logger.i("FacetIDsValidator", "Preferences file name:" + sb);

            return sb.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            Logger.w("FacetIDsValidator", "Failed to generate preference file name", e);
        }

        return null;
    }

    /**
     * Parses an HTTP-date such as "Sun, 06 Nov 1994 08:49:37 GMT" into epoch milliseconds. English
     * day and month names are required, which is why Locale.US is used.
     */
    private static long parseExpiresHeader(String expires) {
        try {
            DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            return dateFormat.parse(expires).getTime();
        } catch (ParseException ex){
            Logger.e("FacetIDsValidator", "Error while getting expires", ex);
            // An unparseable date gives a cache lifetime of one minute from now.
            return new Date().getTime() + 60 * 1000;

        }
    }

    /**
     * Tests if given URL matches against suffix form public suffixes list.
     * Android ID is accepted.
     * @param url sting with url
     * @param suffix A public suffix the url is checked against
     * @return true if the ID is accepted
     */
    private boolean matchesHostSuffix(String url, String suffix) {
        // Android facet IDs have no host to check
        if (url.startsWith("android:apk-key-hash:"))
            return true;

        // A non-HTTPS ID, or text that is not a URL, is rejected.
        if (!isHttpsUrl(url)){
            return false;
        }

        if (suffix == null){
            // no public suffix found for the App ID
            return false;
        }

        try {
            String host = new URL(url).getHost();

            // This is a plain string suffix test. With suffix co.uk, any host ending in co.uk
            // passes. With "", every host passes.
            return host.endsWith(suffix);
        } catch (MalformedURLException ex) {
            Logger.e("FacetIDsValidator", "Failed to parse URL", ex);
        }
        return false;
    }

    /**
     * Filled by the strict Gson adapter from the trusted apps JSON. Only the trustedFacets array
     * is mapped.
     */
    static class TrustedApps {

        TrustedFacets[] trustedFacets;

        /**
         * Valid when the array is present and every item reports itself valid. An empty array is
         * valid and yields an empty stored list.
         */
        boolean isValid(){
            if (trustedFacets == null){
                return false;
            }

            if (trustedFacets.length > 0) {
                for (TrustedFacets item : trustedFacets) {
                    if (!item.isValid())
                        return false;
                }
            }
            return true;
        }
    }

}
