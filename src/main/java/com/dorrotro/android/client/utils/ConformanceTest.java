package com.dorrotro.android.client.utils;

import android.content.Context;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Performs message logging for testing purpose
 */
public final class ConformanceTest {
    private static boolean enabled;
    private static final Map<Short, String> codeNames = new HashMap<>();
    /**
     * Seeding with the current time keeps tags from separate runs from repeating, and the atomic
     * increment gives each request its own tag even across threads.
     */
    private static final AtomicLong counter = new AtomicLong(System.currentTimeMillis());

    static {
        codeNames.put((short) 13313, "GetInfo");
        codeNames.put((short) 13314, "Register");
        codeNames.put((short) 13315, "Sign");
        codeNames.put((short) 13316, "Deregister");
        codeNames.put((short) 13318, "Settings");
        codeNames.put((short) 13319, "Manage");
        codeNames.put((short) 13320, "AddAuthnr");
    }

    /**
     * Module for logging messages
     */
    private enum Module {
        Uaf,
        Asm,
        Authnr
    }

    /**
     * Indicates whether it is a request or response
     */
    private enum MessageType {
        Req,
        Resp
    }

    /**
     * Builds a module 'tag' used for logging
     * @param module module
     * @param apiMethod API method name
     * @return a string representing a module 'tag' to use for logging
     */
    private static String buildModuleTag(Module module, String apiMethod) {
        // The counter is printed in hex, so a counter of 255 called with Asm and "Register" gives
        // "Asm.Register.ff".
        return String.format("%s.%s.%x", module, apiMethod, counter.incrementAndGet());
    }

    /**
     * Initializes this class
     * @param context context
     */
    public static void init(Context context) {
        // Until this runs, enabled stays false, so nothing is logged and the request methods
        // return null.
        enabled = AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.conformanceTestEnabled).getAsBoolean();
    }

    /**
     * Builds a tag to use for logging messages
     * @param moduleTag a tag of the module constructed with {@link #buildModuleTag(Module, String)}
     * @param messageType message type
     * @return a string representing a message 'tag' to use for logging
     */
    private static String buildMessageTag(String moduleTag, MessageType messageType) {
        // For example, module tag "Uaf.Sign.1a" with Req gives "ConformanceTest.Uaf.Sign.1a.Req".
        return String.format("%s.%s.%s", ConformanceTest.class.getSimpleName(), moduleTag, messageType);
    }

    /**
     * Logs a response
     * @param moduleTag a tag of the module constructed with {@link #buildModuleTag(Module, String)}
     * @param json data in JSON format
     */
    public static void logResponse(String moduleTag, String json) {
        if (!enabled)
            return;
        Logger.v(buildMessageTag(moduleTag, MessageType.Resp), json);
    }

    /**
     * Logs a response
     * @param moduleTag a tag of the module constructed with {@link #buildModuleTag(Module, String)}
     * @param data binary data
     */
    public static void logResponse(String moduleTag, byte[] data) {
        // URL-safe Base64 with no wrapping keeps the payload on one log line. The enabled check
        // happens in the String overload, after encoding.
        logResponse(moduleTag, Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
    }

    /**
     * Logs a request in UAF format
     * @param apiMethod API method
     * @param json data in JSON format
     * @return a tag of the module
     */
    public static String logUafRequest(String apiMethod, String json) {
        // A null tag here means nothing was logged, and responses are skipped too.
        if (!enabled)
            return null;
        String moduleTag = buildModuleTag(Module.Uaf, apiMethod);
        Logger.v(buildMessageTag(moduleTag, MessageType.Req), json);
        return moduleTag;
    }

    /**
     * Logs a request in ASM format
     * @param apiMethod API method
     * @param json data in JSON format
     * @return a tag of the module for request/response correlation
     */
    public static String logAsmRequest(String apiMethod, String json) {
        if (!enabled)
            return null;
        String moduleTag = buildModuleTag(Module.Asm, apiMethod);
        Logger.v(buildMessageTag(moduleTag, MessageType.Req), json);
        return moduleTag;
    }

    /**
     * Logs an authenticator request
     * @param code request code
     * @param data raw data
     * @return a tag of the module for request/response correlation
     */
    public static String logAuthnrRequest(short code, byte[] data) {
        if (!enabled)
            return null;
        // The short code is boxed to match the map's keys. Codes with no name fall back to four
        // hex digits, and a negative code such as -1 prints as "ffff".
        String name = codeNames.get(code);
        if (name == null)
            name = String.format("%04x", code);
        String moduleTag = buildModuleTag(Module.Authnr, name);
        Logger.v(buildMessageTag(moduleTag, MessageType.Req),
                Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
        return moduleTag;
    }
}
