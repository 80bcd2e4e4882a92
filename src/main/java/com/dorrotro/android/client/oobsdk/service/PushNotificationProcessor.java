/*
 * Obtains and caches a push registration ID (an FCM token) for each sender ID. getRegId trusts the
 * value stored in the GCMPreferences file only while the app version code and ANDROID_ID saved
 * with it still match. Otherwise it starts a worker thread that fetches a token with retries, and
 * blocks the caller on regIdSemaphore for up to 20 seconds. The worker posts its result to the
 * static mainHandler, which calls onRegIdReceived on the main thread to set regId and release the
 * semaphore. A non-null token is then written back by saveRegistration, and the static registering
 * flag stops a second fetch from starting while one runs.
 */
package com.dorrotro.android.client.oobsdk.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.dorrotro.android.client.utils.Logger;

import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class PushNotificationProcessor implements OOBRequestProcessor.RegistrationIdListener{

    /**
     * Used for storing the GCM registration properties.
     */
    public static final String GCM_PREF ="GCMPreferences";

    public static final String PUSH_MSG = "push_msg";

    public final Context context;

    /**
     * Starts with zero permits and is fair, so getRegId's tryAcquire returns only once
     * onRegIdReceived has released a permit or the 20-second wait has run out.
     */
    public final Semaphore regIdSemaphore = new Semaphore(0,true);

    /**
     * Holds the last ID that was found or received; getRegId overwrites it on every call, and
     * onRegIdReceived sets it from the main thread.
     */
    public String regId = null;

    public static final String TAG = "PushNotificationProcessor";

    public PushNotificationProcessor(Context appContext) {
        context = appContext;

    }

    /**
     * Reads the installed app's versionCode; a NameNotFoundException for the app's own package is
     * rethrown unchecked, so callers never get a fallback value.
     */
    public final int getVersionCode(){
        int ver;
        try {
            ver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
        return ver;
    }

    public final SharedPreferences getPreferences(){
        return context.getSharedPreferences(GCM_PREF, Context.MODE_PRIVATE);
    }

    /**
     * Static, so every instance shares it: while one worker thread is fetching, other getRegId
     * calls that need a new ID start no fetch and return null.
     */
    public static final AtomicBoolean registering = new AtomicBoolean(false);

    /**
     * Returns the cached ID while it is still valid, else fetches a new one; returns null if Play
     * Services is unavailable, another fetch is running, or no reply comes within 20 seconds.
     */
    public String getRegId(final String senderId) {

        final SharedPreferences prefs = getPreferences();
        // The ID is stored with the sender ID as its key; a missing entry reads as an empty
        // string.
        regId = prefs.getString(senderId, "");
        if (regId.isEmpty()) {
            Logger.w(TAG, "Registration not found.");
            regId = null;
        } else if (prefs.getInt(regId, Integer.MIN_VALUE) != getVersionCode()) {
            Logger.w(TAG, "App version changed.");
            regId = null;
        }
        else {
            // A stored ANDROID_ID that differs from the current one also invalidates the cached
            // ID.
            String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (!prefs.getString("AndroidID", "").equals(android_id)){
                Logger.w(TAG, "Android version has changed.");
                regId = null;
            }
        }

        if(regId == null){
            if(!registering.get()){
                GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
                // Check if gms apk is installed and supported
                int result = googleAPI.isGooglePlayServicesAvailable(context);

                boolean isSupported = true;
                // Any result other than SUCCESS, whether the user can resolve it or not, means no
                // fetch is attempted.
                if (result != ConnectionResult.SUCCESS) {
                    if (googleAPI.isUserResolvableError(result)) {
                        Logger.w(TAG, "isGooglePlayServicesAvailable error " + result);
                    }
                    isSupported = false;
                }
                if(!isSupported) {
                    Logger.w(TAG, "No valid Google Play Services APK found.");
                }
                else{
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            //get the id
                            registering.set(true);
                            // Shadows the field: the worker keeps its own token and hands it over
                            // only through mainHandler.
                            String regId = null;
                            if (senderId != null){
                                boolean notified = false;

                                // Backoff: delay is doubled before each wait, giving sleeps of
                                // 200, 400, 800, 1600 and 3200 ms; the next doubling to 6400
                                // exceeds 3200 and stops, so there are at most six attempts over
                                // about 6.2 seconds.
                                int delay = 100;
                                boolean waitForVendor = false;
                                do {
                                    try {
                                        regId = FirebaseInstanceId.getInstance().getToken(senderId, "FCM");
                                    } catch (IOException e) {
                                        Logger.e(TAG, "Error while register the GoogleCloudMessaging ", e);
                                    }

                                    if (regId == null) {
                                        // When getToken yields nothing, falls back to the ID held
                                        // by FCMMessageHandler.
                                        regId = FCMMessageHandler.regId;
                                    }
                                    waitForVendor = regId == null;
                                    if(waitForVendor){
                                        //check if can wait for reg id
                                        if((delay *= 2) > 3200){
                                            waitForVendor = false;
                                        }else{
                                            try {
                                                Thread.sleep(delay);
                                            } catch (InterruptedException e) {
                                                Logger.e(TAG, "Error while sleep the Thread ", e);
                                            }

                                        }
                                    }
                                    // The result is posted once, when the loop is about to end,
                                    // either with a token or with null after the last attempt; the
                                    // waiting caller is woken only through this message.
                                    if(PushNotificationProcessor.this != null && !notified && !waitForVendor){
                                        Handler handler = mainHandler;
                                        Message msg = handler.obtainMessage();
                                        msg.obj = PushNotificationProcessor.this;

                                        Bundle data = new Bundle();
                                        data.putString("reg_id", regId);
                                        msg.setData(data);
                                        handler.sendMessage(msg);
                                        notified = true;
                                    }
                                }while(waitForVendor);

                                // Only a non-null token is persisted, so a failed fetch leaves
                                // preferences unchanged and the next call tries again.
                                if(regId != null){
                                    saveRegistration(PushNotificationProcessor.this, regId, senderId);
                                }
                            }
                            // Cleared on each exit from the worker, including when senderId is
                            // null.
                            registering.set(false);
                        }
                    });
                    thread.start();
                    try {
                        // Waits up to 20000 ms for onRegIdReceived; on timeout it returns null
                        // even if the worker later succeeds and saves the ID.
                        if(!regIdSemaphore.tryAcquire(20000, TimeUnit.MILLISECONDS)){
                            Logger.e(TAG, "QR Code scanning timed out");
                            return null;
                        }
                    } catch (InterruptedException e) {
                        // On interruption the wait is abandoned and whatever regId holds at that
                        // moment is returned.
                        Logger.e(TAG, "Failed to try acquire a semaphore ", e);
                    }
                }
            }
        }

        return regId;
    }


    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param processor processor whose context and preferences are used.
     * @param regId registration ID
     * @param senderId sender ID the registration ID belongs to
     */
    public static void saveRegistration(PushNotificationProcessor processor, String regId, String senderId) {

        String Android_id = Settings.Secure.getString(processor.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        int appVersion = processor.getVersionCode();

        Logger.i(TAG, "Sender ID : " + senderId);
        Logger.i(TAG, "Android ID : " + Android_id);
        Logger.i(TAG, "App Version : " + appVersion);
        Logger.i(TAG, "Reg ID : " + regId);

        SharedPreferences.Editor editor = processor.getPreferences().edit();
        // These are the three entries getRegId checks: the version code keyed by the ID, the ID
        // keyed by the sender, and the device's ANDROID_ID.
        editor.putInt(regId, appVersion);
        editor.putString(senderId, regId);

        editor.putString("AndroidID", Android_id);

        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();


    }

    /**
     * Runs on the main thread via mainHandler; stores the ID, which is null after failed retries,
     * and releases one permit to wake the waiting getRegId.
     */
    @Override
    public void onRegIdReceived(String id) {
        regId = id;
        regIdSemaphore.release();
    }

    /**
     * A static handler on the main looper, shared by all instances; each message carries its
     * target listener in obj and the ID under reg_id.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // This is where you do your work in the UI thread.
            // Your worker tells you in the message what to do.
            String extra = msg.getData().getString("reg_id");
            Logger.i(TAG, "Registration ID : " + extra);
            Object destination = msg.obj;
            // A message without obj is only logged.
            if(destination != null)
                ((OOBRequestProcessor.RegistrationIdListener)destination).onRegIdReceived(extra);
        }
    };

}
