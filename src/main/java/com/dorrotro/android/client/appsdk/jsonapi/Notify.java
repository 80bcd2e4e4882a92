package com.dorrotro.android.client.appsdk.jsonapi;

import com.google.gson.annotations.Expose;

/**
 * Push notification registration: the server sends the sender id, the SDK answers with the registration id
 */
public class Notify {
    @Expose
    public NotificationID gcm;
    @Expose
    public NotificationID hms;

    public static class NotificationID {
        @Expose
        public String id;
        @Expose
        public String senderID;
    }
}
