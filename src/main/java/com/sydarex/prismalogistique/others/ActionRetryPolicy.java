/*
 * Static retry rules: a delay that grows with the attempt number, a fixed delay constant for the
 * cancel button, and a keyword test that decides whether an SQL error message looks like a
 * transient failure.
 */
package com.sydarex.prismalogistique.others;

import java.util.Locale;

public final class ActionRetryPolicy {

    private static final long[] RETRY_DELAYS_MS = {2000, 5000, 10000, 15000};
    public static final long CANCEL_BUTTON_DELAY_MS = 120000;

    private ActionRetryPolicy() {
    }

    public static long retryDelayMs(int retryCount) {
        // retryCount counts from 1 and is clamped to the table: 0 or below gives 2000 ms, 3 gives
        // 10000, and 4 or more stays at 15000.
        int index = Math.max(0, Math.min(retryCount - 1, RETRY_DELAYS_MS.length - 1));
        return RETRY_DELAYS_MS[index];
    }

    public static boolean isRetryableSqlError(String message) {
        if (message == null) {
            return false;
        }

        // Locale.ROOT keeps lowercasing the same whatever the device language. Matching is by
        // substring against English and French keywords.
        String lowerMessage = message.toLowerCase(Locale.ROOT);
        return lowerMessage.contains("timeout")
                || lowerMessage.contains("time out")
                || lowerMessage.contains("timed out")
                || lowerMessage.contains("connection")
                || lowerMessage.contains("connexion")
                || lowerMessage.contains("network")
                || lowerMessage.contains("socket")
                || lowerMessage.contains("broken pipe")
                || lowerMessage.contains("transport-level")
                || lowerMessage.contains("serveur")
                || lowerMessage.contains("commit inconnu");
    }
}
