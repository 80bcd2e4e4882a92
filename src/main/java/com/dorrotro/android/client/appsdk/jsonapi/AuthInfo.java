package com.dorrotro.android.client.appsdk.jsonapi;

/**
 * Authenticator information item of a server message ({@link Message#authInfos}); the SDK does not read its content.
 */
public class AuthInfo {
}
