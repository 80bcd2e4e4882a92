/*
 * Opens a given activity in response to an out-of-band message, or shows a notification that opens
 * it later. onStart builds one intent carrying the message value and type, then chooses a path by
 * lock and foreground state. When the device is locked, it posts a notification and also registers
 * an unlock receiver that launches the intent itself. When it is unlocked, it launches directly or
 * falls back to the notification. showNotification derives the notification text from the host of
 * the URL in the message value, and isProcessInForeground backs the foreground checks.
 */
package com.dorrotro.android.client.oobsdk.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import androidx.core.app.NotificationCompat;

import com.dorrotro.android.client.appsdk_oob.resources.R;
import com.dorrotro.android.client.oobsdk.OobReceiver;
import com.dorrotro.android.client.utils.AppSDKConfig;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

/* StartListner
 * Listener responsible for calling in starting application from a service (notification)
 *
 */
public class StartListener implements OobReceiver.IStartListener {

    public static final String process_message = "process_message";
    public static final String message_type = "message_type";

    /**
     * The activity class that the intent targets.
     */
    public final Class clazz;
    public final Context mCtxt;
    /**
     * The unlock receiver now registered, or null; onStart unregisters the previous one before
     * adding a new one, so this field tracks at most one.
     */
    public BroadcastReceiver broadcastReceiver;

    public StartListener(Context context, Class<?> clazz) {
		/* keep context */
        mCtxt = context;
        this.clazz = clazz;
    }

    @Override
    public boolean onStart(Activity activity, OobReceiver.MessageType type, String value) {
        // The activity argument is not used; the intent and every later call go through the
        // application context.
        final Intent intent = new Intent(mCtxt.getApplicationContext(), clazz);
        // SINGLE_TOP lets an instance already on top receive the new extras instead of a second
        // copy being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(process_message, value);
        intent.putExtra(message_type, type);

        KeyguardManager keyguardManager = (KeyguardManager) mCtxt.getSystemService(Context.KEYGUARD_SERVICE);
        // Locked device: shows the notification now and also waits for the unlock broadcast to
        // launch the activity directly.
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            showNotification(intent, value);

            //listen to broadcast until unlocked
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_USER_PRESENT);
            // Replaces a receiver left by an earlier locked call, so only the newest intent is
            // launched on unlock.
            if (broadcastReceiver != null) {
                mCtxt.getApplicationContext().unregisterReceiver(broadcastReceiver);
            }
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent receivedIntent) {
                    //Unlocked
                    String action = receivedIntent.getAction();

                    // On API 29 and above the receiver returns without launching or unregistering
                    // when the app's process is not in the foreground, so it stays registered for
                    // the next unlock.
                    if (Build.VERSION.SDK_INT >= 29) {
                        if (!isProcessInForeground(mCtxt.getApplicationContext())) {
                            return;
                        }
                    }

                    if (action.equals(Intent.ACTION_USER_PRESENT)) {
                        // NEW_TASK is required to start an activity from a non-activity context;
                        // CLEAR_TOP removes activities above an existing instance of the target.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        mCtxt.getApplicationContext().startActivity(intent);

                        // remove broadcast receiver from the context it was registered on
                        mCtxt.getApplicationContext().unregisterReceiver(this);
                        // Clears the field only if a newer receiver has not replaced this one in
                        // the meantime.
                        if (broadcastReceiver == this) {
                            broadcastReceiver = null;
                        }
                    }


                };
            };
            mCtxt.getApplicationContext().registerReceiver(broadcastReceiver, filter); //deregister done inside receiver

        } else {
            // Launches directly when the app is in the foreground, or when the startOnNotification
            // setting is on and the API level is below 29; otherwise it only notifies.
            if ((AppSDKConfig.getInstance(mCtxt).get(AppSDKConfig.Key.startOnNotification).getAsBoolean() && Build.VERSION.SDK_INT < 29) || isProcessInForeground(mCtxt.getApplicationContext())) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mCtxt.getApplicationContext().startActivity(intent);
            } else {
                showNotification(intent, value);
            }
        }
        // Always reports the message as handled, whichever path was taken.
        return true;
    }

    public final void showNotification(Intent intent, String value) {
        NotificationManager notificationManager =
                (NotificationManager) mCtxt.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its extras,
        // so tapping the notification opens the latest message.
        PendingIntent pIntent = PendingIntent.getActivity(mCtxt.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title;

        // The title comes from FCMMessageHandler.textToDisplay when it is non-empty, else from the
        // default string resource.
        if (FCMMessageHandler.textToDisplay != null && !FCMMessageHandler.textToDisplay.isEmpty()) {
            title = FCMMessageHandler.textToDisplay;
        } else {

            title = mCtxt.getString(R.string.nnl_oobsdk_notification_default_title);
        }
        String channel_name;
        // When OobReceiver reports that URLs are set, no host is extracted and the default message
        // text is used.
        if (OobReceiver.instance().areUrlsSet()) {
            channel_name = null;
        } else {
            String[] parts = value.split("\\|");
            channel_name = null;
            if (parts.length > 2) {
                String urlPart = parts[0];

                try {
                    URI oldUri = new URI(urlPart);
                    String host = oldUri.getHost();
                    // A URI without a host, such as one lacking a scheme, yields no labels and
                    // leaves the text unset.
                    String[] hosts = host != null ? host.split("[.]") : new String[0];
                    if (hosts.length > 1) {
                        channel_name = hosts[hosts.length - 2] + "." + hosts[hosts.length - 1];
                    }
                } catch (URISyntaxException ignore) {
                }
            }
        }
        if (channel_name == null) //failed to extract authorization server
        {
            channel_name = mCtxt.getString(R.string.nnl_oobsdk_notification_message);
        }

        // One fixed channel id serves all notifications; on API 26 and above the extracted text
        // also becomes the channel's name.
        String channel_id = "channel_id";
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mCtxt, channel_id)
                .setContentTitle(title)
                .setContentText(channel_name)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(pIntent);

        // API 21 and above use the transparent icon set and color; older versions use the plain
        // icon.
        if (Build.VERSION.SDK_INT >= 21) {
            mBuilder.setColor(Color.TRANSPARENT);
            mBuilder.setSmallIcon(R.drawable.nnl_oobsdk_fido_icon_trans);
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(mCtxt.getApplicationContext().getResources(), R.drawable.nnl_oobsdk_fido_lock_screen_notification_icon_trans));
        } else
            mBuilder.setSmallIcon(R.drawable.nnl_oobsdk_fido_icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channel_id, channel_name, importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // at last we are building notification
        Notification notification = mBuilder.build();

        //Dismiss the notification when the user taps it
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        //Display the notification
        notificationManager.notify(1, notification);

    }

    /**
     * True only when a running process named exactly as the package has foreground importance; a
     * null process list counts as not in the foreground.
     */
    public final boolean isProcessInForeground(final Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfoList = manager.getRunningAppProcesses();
        if (processInfoList == null) return false;
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcessInfo : processInfoList) {
            if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcessInfo.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }


}
