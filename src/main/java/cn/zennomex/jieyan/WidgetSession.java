/*
 * Keeps one session cookie, encrypted with AES-GCM under an Android Keystore key, in a private
 * preferences file. remember overwrites the single entry. read returns the cookie only for the
 * same origin and user, and "" on a mismatch or any failure. clear wipes the entry. All three lock
 * the class, so writes and reads never interleave.
 */
package cn.zennomex.jieyan;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class WidgetSession {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("widget-session", Context.MODE_PRIVATE);
    }

    /**
     * The key is created on first use under a package-derived alias and only looked up afterwards;
     * it is limited to GCM with no padding.
     */
    private static SecretKey key(Context context) throws Exception {
        String alias = context.getPackageName() + ".widget-session.v1";
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(alias)) return (SecretKey) store.getKey(alias, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    static synchronized void remember(Context context, String origin, String user, String cookie) {
        // An empty user or cookie leaves any earlier entry in place.
        if (user.isEmpty() || cookie.isEmpty()) return;
        try {
            // The cipher picks a fresh IV on init, and that IV is stored beside the ciphertext so
            // read can rebuild the spec.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(context));
            // Origin and user are bound as associated data, so the ciphertext only decrypts under
            // the same pair.
            cipher.updateAAD((origin + "\n" + user).getBytes(StandardCharsets.UTF_8));
            byte[] value = cipher.doFinal(cookie.getBytes(StandardCharsets.UTF_8));
            // All four values go in one edit, and commit writes them before the method returns.
            prefs(context).edit().putString("origin", origin).putString("user", user)
                    .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .putString("value", Base64.encodeToString(value, Base64.NO_WRAP)).commit();
        } catch (Exception unavailable) {
            // Nothing is stored when encryption fails.
        }
    }

    static synchronized String read(Context context, String origin, String user) {
        SharedPreferences prefs = prefs(context);
        // A missing user or a mismatched origin or user returns "" without touching the keystore.
        if (user.isEmpty() || !origin.equals(prefs.getString("origin", ""))
                || !user.equals(prefs.getString("user", ""))) return "";
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length matches the tag that doFinal appends during remember.
            cipher.init(Cipher.DECRYPT_MODE, key(context), new GCMParameterSpec(128,
                    Base64.decode(prefs.getString("iv", ""), Base64.NO_WRAP)));
            cipher.updateAAD((origin + "\n" + user).getBytes(StandardCharsets.UTF_8));
            return new String(cipher.doFinal(Base64.decode(prefs.getString("value", ""), Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
        } catch (Exception invalidated) {
            return "";
        }
    }

    static synchronized void clear(Context context) {
        // Only the stored entry is removed; the keystore key remains for later use.
        prefs(context).edit().clear().commit();
    }
}
