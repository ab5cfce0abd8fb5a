/*
 * Keeps one random UUID per operation in app-private SharedPreferences, keyed by a SHA-256
 * fingerprint of scope, payload and discriminator. Repeated getOrCreate calls with the same triple
 * return the same identifier until markCompleted or discard removes it. After that, a new UUID is
 * issued. Methods synchronize on the instance, so separate instances share the file but not the
 * lock.
 */
package com.sydarex.prismalogistique.others;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * Stable client identifiers kept per operation until it is marked completed or discarded.
 */
public final class PendingSqlOperationStore {
    private static final String PREFERENCES_NAME = "pda_pending_sql_operations";
    private final SharedPreferences preferences;

    public PendingSqlOperationStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public synchronized String getOrCreate(String scope, String payload, String discriminator) {
        String fingerprint = fingerprint(scope, payload, discriminator);
        String existing = preferences.getString(fingerprint, null);
        // A blank stored value counts as absent and is replaced.
        if (existing != null && !existing.trim().isEmpty()) return existing;
        String created = UUID.randomUUID().toString();
        // commit writes synchronously, so the identifier is persisted before it is returned.
        preferences.edit().putString(fingerprint, created).commit();
        return created;
    }

    public synchronized void markCompleted(String scope, String payload, String discriminator) {
        preferences.edit().remove(fingerprint(scope, payload, discriminator)).commit();
    }

    /** Supprime l'identifiant associé à l'opération. */
    public synchronized void discard(String scope, String payload, String discriminator) {
        markCompleted(scope, payload, discriminator);
    }

    private static String fingerprint(String scope, String payload, String discriminator) {
        String source = safe(scope) + '\u001F' + safe(payload) + '\u001F' + safe(discriminator);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(source.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder("operation_");
            for (byte value : hash) builder.append(String.format("%02x", value));
            return builder.toString();
        } catch (Exception exception) {
            // Fallback key from String.hashCode is much shorter, so different operations can
            // collide.
            return "operation_" + Integer.toHexString(source.hashCode());
        }
    }

    private static String safe(String value) { return value == null ? "" : value; }
}
