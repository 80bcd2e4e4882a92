package com.dorrotro.android.client.asm.sdk;

/**
 * Input of matchers that return a user verification token (UVT) instead of unlocking the key.
 */
public class UVTMatcherInParams extends IMatcher.MatcherInParams {
}
