/*
 * Process-wide singleton holding the AppSDK2 instance, listeners and optional registration and
 * authentication URL overrides that OOB processing reads. Each processMessage or processOob call
 * builds a fresh OOBRequestProcessor with a rest client from RestClientFactory and copies the URL
 * overrides into it. It also keeps a versioned JSON configuration in private SharedPreferences
 * under NNL_SDK_CONFIG, accepting a custom one only when its version matches the stored one.
 * setAppSDK2 must be called before messages are processed, because the processor calls
 * getAppSDK2() on its result.
 */
package com.dorrotro.android.client.oobsdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.dorrotro.android.client.appsdk.AppSDK2;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk_plus.AuthenticationData;
import com.dorrotro.android.client.appsdk_plus.RestClientFactory;
import com.dorrotro.android.client.oobsdk.service.StartListener;
import com.dorrotro.android.client.utils.ActivityProxy;

import java.util.HashMap;

public class OobReceiver {

    /**
     * Keys read from the extras map: OOB_EXTRAS_REMOTE counts by presence, OOB_EXTRAS_OPTIONS
     * holds JSON options, and OOB_EXTRAS_REST_FACTORY_PARAM is passed to createRestClient.
     */
    public static final String OOB_EXTRAS_REMOTE = "remote";
    public static final String OOB_EXTRAS_OPTIONS = "options";
    public static final String OOB_EXTRAS_REST_FACTORY_PARAM = "oob_rest_factory_param";

    public static final String NOTIFICATION_ID = "notification_id";
    public static final String MESSAGE_TYPE = "message_type";
    public static final String PROCESS_MESSAGE = "process_message";
    public static final String APPLINK_DATA = "link_data";
    public static final String VERSION = "version";
    public static final String NNL_SDK_CONFIG = "nnl_sdk_config";

    public static final String OOB_PREFS = "OOBPreferences";


    public enum MessageType {
        OOB_PUSH_NOTIFICATION,
        OOB_QR_CODE,
        OOB_APPLINK
    }

    public interface ConfigurationListener {
        void configurationDidSave();
        void configurationWasIncorrect();
    }

    /**
     * Implementers override the Activity variant; the ActivityProxy variant forwards to it, and
     * the deprecated default throws if it is not overridden.
     */
    public interface ICompletionListener {
        @Deprecated
        default void onComplete(Activity activity, ResultType resultType, String refID, AppSDK2.Operation operation) {
            throw new UnsupportedOperationException();
        }

        // delivers the result on the main thread with the worker activity
        default void onComplete(ActivityProxy activity, ResultType resultType, String refID, AppSDK2.Operation operation) {
            // The worker activity is read on the calling thread, then the Activity callback runs
            // on the main thread.
            var workerActivity = activity.getWorkerActivity();
            new Handler(Looper.getMainLooper()).post(() -> onComplete(workerActivity, resultType, refID, operation));
        }
    }

    public interface IStartListener {
        boolean onStart(Activity activity, MessageType messageType, String payload);
    }

    /**
     * Created lazily by the synchronized instance(); the other fields are read and written without
     * synchronization.
     */
    private static OobReceiver instance;

    private ConfigurationListener configurationListener;
    private IStartListener startListener;
    private ICompletionListener completionListener;

    private AppSDK2 appSDK2 = null;

    private String registrationUrl = null;
    private String authenticationUrl = null;

    private OobReceiver() {
    }

    /**
     * Returns an empty object when nothing is stored, because the default is "{}".
     */
    public JsonObject getCustomConfig(Context context) {
        Context applicationContext = context.getApplicationContext();
        var oobPreferences = applicationContext.getSharedPreferences(OOB_PREFS, Context.MODE_PRIVATE);

        String strConfig = oobPreferences.getString(NNL_SDK_CONFIG, "{}");
        return JsonParser.parseString(strConfig).getAsJsonObject();
    }

    /**
     * Returns false only when the string is not a JSON object; a config that fails the version
     * rules still returns true and is reported through configurationWasIncorrect.
     */
    public boolean processConfig(Context context, String configString) {
        JsonObject jsonConfig;
        try {
            jsonConfig = JsonParser.parseString(configString).getAsJsonObject();
        } catch (JsonSyntaxException | IllegalStateException e) {
            return false;
        }

        try {
            // The new config must have a version, and if the stored config has one they must match
            // as strings, e.g. stored "2" and new "3" is rejected and not saved.
            if (!jsonConfig.has(VERSION)) {
                throw new AppSDKException(ResultType.INVALID_QR);
            }

            SharedPreferences oobPreferences = context.getSharedPreferences(OOB_PREFS, Context.MODE_PRIVATE);

            String strCustomConfig = oobPreferences.getString(NNL_SDK_CONFIG, "{}");
            JsonObject configObject = JsonParser.parseString(strCustomConfig).getAsJsonObject();
            if (configObject.has(VERSION)) {
                if (!configObject.get(VERSION).getAsString().equals(jsonConfig.get(VERSION).getAsString())) {
                    throw new AppSDKException(ResultType.INVALID_QR);
                }
            }
            // apply() writes asynchronously, so configurationDidSave can fire before the data
            // reaches disk.
            oobPreferences.edit().putString(NNL_SDK_CONFIG, configString).apply();

            if (configurationListener != null) {
                configurationListener.configurationDidSave();
            }
        } catch (JsonParseException | AppSDKException e) {
            if (configurationListener != null) {
                configurationListener.configurationWasIncorrect();
            }
        }
        return true;
    }

    public void processMessage(ActivityProxy activityProxy, String qrMessage, ICompletionListener completionListener) {
        processMessage(activityProxy, qrMessage, completionListener, null);
    }

    /**
     * Same setup as processMessage but runs synchronously and returns the AuthenticationData;
     * AppSDKException from parsing or the exchange reaches the caller.
     */
    public AuthenticationData processOob(ActivityProxy activityProxy, String qrMessage, HashMap<String, String> extras) {
        final OOBRequestProcessor oobrp = new OOBRequestProcessor();

        oobrp.setRestClient(RestClientFactory.getInstance().createRestClient(activityProxy.getApplicationContext(),
                        extras == null ? null : extras.get(OobReceiver.OOB_EXTRAS_REST_FACTORY_PARAM)))
             .setURLs(this.registrationUrl, this.authenticationUrl);

        final OOBRequestProcessor.OobData oobData = oobrp.parseOobData(qrMessage);

        return oobrp.authenticate(activityProxy, oobData, extras);
    }

    /**
     * Overwrites the stored config unless it is non-empty and its version equals the new one as a
     * JsonElement, so a stored {"version":"1"} survives a new "1", while a numeric 1 or a new
     * config without a version replaces it.
     */
    public void setDefaultConfig(Context context, String configString) {

        SharedPreferences oobPreferences = context.getSharedPreferences(OOB_PREFS, Context.MODE_PRIVATE);

        String strCustomConfig = oobPreferences.getString(NNL_SDK_CONFIG, "{}");
        JsonObject oldVersionConfig = JsonParser.parseString(strCustomConfig).getAsJsonObject();
        JsonObject newVersionConfig = JsonParser.parseString(configString).getAsJsonObject();

        if (   !( oldVersionConfig.size() > 0 
               && oldVersionConfig.has(VERSION)
               && oldVersionConfig.get(VERSION).equals(newVersionConfig.get(VERSION)) ) ) {
            oobPreferences.edit().putString(NNL_SDK_CONFIG, configString).apply();
        }
    }

    /**
     * Both URLs must be given or both null; a single URL throws IllegalArgumentException, so
     * areUrlsSet is true only for a complete pair.
     */
    public void setURLs(String registrationUrl, String authenticationUrl) {
        if ((registrationUrl == null && authenticationUrl != null)
            || (registrationUrl != null && authenticationUrl == null))
        {
            throw new IllegalArgumentException("Registration and authentication URLs should be both provided or both not provided");
        }
        this.registrationUrl = registrationUrl;
        this.authenticationUrl = authenticationUrl;
    }

    public static synchronized OobReceiver instance() {
        if (instance == null) {
            instance = new OobReceiver();
        }
        return instance;
    }

    public void processMessage(ActivityProxy activityProxy, String qrMessage, ICompletionListener completionListener, HashMap<String, String> extras) {
        final OOBRequestProcessor oobrp = new OOBRequestProcessor();
        oobrp.setRestClient(RestClientFactory.getInstance().createRestClient(activityProxy.getApplicationContext(),
                                                          extras == null ? null : extras.get(OobReceiver.OOB_EXTRAS_REST_FACTORY_PARAM)))
             .setURLs(this.registrationUrl, this.authenticationUrl);
        oobrp.processMessage(activityProxy, qrMessage, completionListener, extras);
    }

    public boolean areUrlsSet() {
        return (registrationUrl != null && authenticationUrl != null);
    }

    public AppSDK2 getAppSDK2() {
        return appSDK2;
    }

    public ICompletionListener getCompletionListener() {
        return completionListener;
    }

    public IStartListener getStartListener() {
        return startListener;
    }

    public void setAppSDK2(AppSDK2 appSDK2) {
        this.appSDK2 = appSDK2;
    }

    /**
     * Returns this so listener setters can be chained.
     */
    public OobReceiver setCompletionListener(ICompletionListener completionListener) {
        this.completionListener = completionListener;
        return this;
    }

    public void setConfigurationListener(ConfigurationListener configurationListener) {
        this.configurationListener = configurationListener;
    }

    /**
     * Sets the SDK's start listener, which opens the given handler activity or shows a notification.
     * @param context context of the application
     * @param handlerActivity activity processing the OOB message
     */
    public OobReceiver useDefaultStartListener(Context context, Class<?> handlerActivity) {
        // Replaces any start listener set earlier.
        return setStartListener(new StartListener(context, handlerActivity));
    }

    public OobReceiver setStartListener(IStartListener startListener) {
        this.startListener = startListener;
        return this;
    }
}
