/*
 * Holds helpers the app shares. loadToken reads the call-signaling access token from private
 * preferences and decrypts it with a key from the Android keystore, and plus merges context chains
 * on behalf of ContextNode.plus. report is where failures that are ignored on purpose go, and
 * loadToken sends every decryption failure there and answers null.
 */
package app;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import contexts.CombinedContext;
import contexts.ContextNode;
import contexts.EmptyContext;
import strings.DefaultCharsets;

import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

public abstract class AppUtils {
    // For failures that are swallowed on purpose: they still show in logcat.
    public static void report(Throwable thrown) {
        Log.w("AppUtils", "Ignored failure", thrown);
    }

    /**
     * Reads the access token that NotificationBridge.configureCallSignaling stored as
     * base64(IV || AES-GCM ciphertext). Null when nothing is stored or it can't be decrypted.
     */
    public static String loadToken(Context context) {
        // After stopCallSignaling clears this key it reads null, which ends the lookup before the
        // keystore is touched.
        String stored = context.getSharedPreferences("hutian_call_signaling", Context.MODE_PRIVATE).getString("access_token_ciphertext", null);
        if (stored == null) {
            return null;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android keystore has to be loaded, with null parameters, before any key can be
            // read from it.
            keyStore.load(null);
            Key key = keyStore.getKey("hutian_notify_call_session_v1", null);
            // Without the key the stored ciphertext can't be read, so the answer is the same null
            // as when no token is stored.
            if (key == null) {
                return null;
            }
            byte[] payload = Base64.decode(stored, Base64.NO_WRAP);
            // The keystore's GCM IV is 12 bytes and its tag 128 bits.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes of the payload are the IV, and a payload shorter than that fails
            // here and falls into the catch.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, payload, 0, 12));
            // The rest is ciphertext with the 16-byte tag at its end; a changed byte or the wrong
            // key makes doFinal throw, so the caller gets null rather than garbage.
            byte[] plain = cipher.doFinal(Arrays.copyOfRange(payload, 12, payload.length));
            return new String(plain, DefaultCharsets.DEFAULT);
        } catch (Exception e) {
            report(e);
            return null;
        }
    }

    // The right chain's elements are added outermost, each replacing an element of the same key.
    public static ContextNode plus(ContextNode self, ContextNode context) {
        if (context == EmptyContext.INSTANCE) {
            return self;
        }
        // Example: self is element A with key k1. If context is element B with key k2,
        // A.minusKey(k2) is A, giving CombinedContext(B, A). If context is A2 with key k1,
        // removing k1 leaves EmptyContext, giving A2 alone.
        return context.fold(self, (acc, element) -> {
            ContextNode removed = acc.minusKey(element.getKey());
            // When removing the key empties the chain, the element stands alone and is not wrapped
            // together with EmptyContext.
            return removed == EmptyContext.INSTANCE ? element : new CombinedContext(element, removed);
        });
    }
}
