// Stand-in for the Dynatrace agent's com.dynatrace.android.callback.Callback (a monitoring service, not served): hands each instrumented call on unchanged.
package com.dynatrace.android.callback;

import android.view.MenuItem;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * The hooks that the monitoring agent places around web requests and user actions. No agent
 * runs here: the wrapped calls are made as they are, and the enter/exit hooks record nothing.
 */
public final class Callback {
    private Callback() {
    }

    /** Hook after a connection is opened; the connection is used as it is. */
    public static void openConnection(URLConnection connection) {
    }

    /** Returns the connection's request body stream. */
    public static OutputStream getOutputStream(URLConnection connection) throws IOException {
        return connection.getOutputStream();
    }

    /** Sends the request and returns the connection's HTTP status code. */
    public static int getResponseCode(HttpURLConnection connection) throws IOException {
        return connection.getResponseCode();
    }

    /** Returns the connection's response body stream. */
    public static InputStream getInputStream(URLConnection connection) throws IOException {
        return connection.getInputStream();
    }

    /** Hook on entering a click handler. */
    public static void onClick_enter(View view) {
    }

    /** Hook on leaving a click handler. */
    public static void onClick_exit() {
    }

    /** Hook on entering an item click handler. */
    public static void onItemClick_enter(View view, int position) {
    }

    /** Hook on leaving an item click handler. */
    public static void onItemClick_exit() {
    }

    /** Hook on entering an options menu handler. */
    public static void onOptionsItemSelected_enter(MenuItem item) {
    }

    /** Hook on leaving an options menu handler. */
    public static void onOptionsItemSelected_exit() {
    }
}
