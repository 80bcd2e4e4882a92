// Stand-in for the Dynatrace agent (a monitoring service, not served): com.dynatrace.agent.util.HexGenerator, random hex ids for trace contexts.
package com.dynatrace.agent.util;

import java.security.SecureRandom;

/** Generates random identifiers written in lower-case hex. */
public final class HexGenerator {
    private static final SecureRandom random = new SecureRandom();

    private HexGenerator() {
    }

    /**
     * @param byteCount the number of random bytes
     * @return {@code byteCount} random bytes as {@code 2 * byteCount} hex digits
     */
    public static String generateRandomHex(int byteCount) {
        byte[] bytes = new byte[byteCount];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder(byteCount * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
