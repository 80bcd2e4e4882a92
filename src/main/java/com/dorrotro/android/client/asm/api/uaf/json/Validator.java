package com.dorrotro.android.client.asm.api.uaf.json;

import android.util.Base64;

import java.util.regex.Pattern;

/**
 * Format checks for UAF message fields.
 */
public class Validator {

    // AAID: vendor ID "#" authenticator ID, each 4 hex digits
    private static final Pattern AAID = Pattern.compile("^[0-9a-fA-F]{4}#[0-9a-fA-F]{4}$");
    private static final Pattern BASE64URL = Pattern.compile("^[A-Za-z0-9_-]+={0,2}$");

    private Validator() {
    }

    public static boolean isValidAAID(String aaid) {
        return aaid != null && AAID.matcher(aaid).matches();
    }

    /**
     * Checks a base64url value and the length of the bytes it encodes.
     *
     * @param value base64url string
     * @param minBytes least number of bytes
     * @param maxBytes most number of bytes
     * @return true if the value is base64url of minBytes to maxBytes bytes
     */
    public static boolean isValidBase64Format(String value, int minBytes, int maxBytes) {
        if (value == null || !BASE64URL.matcher(value).matches()) {
            return false;
        }
        try {
            int length = Base64.decode(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING).length;
            return length >= minBytes && length <= maxBytes;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
