/*
 * Generates random 64-bit nonces for billing requests and records each one in a static set for
 * later lookup; both methods lock on the class, so threads share the set safely.
 */
package jp.co.soltavex.grimoire.android;

import java.security.SecureRandom;
import java.util.HashSet;

/**
 * Market課金リクエストのnonce管理
 */
public class Security {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final HashSet<Long> sKnownNonces = new HashSet<Long>();

    public static synchronized long generateNonce() {
        long nonce = RANDOM.nextLong();
        sKnownNonces.add(nonce);
        return nonce;
    }

    public static synchronized boolean isNonceKnown(long nonce) {
        return sKnownNonces.contains(nonce);
    }
}
