/*
 * Keeps string secrets in the private "keep" SharedPreferences under their given names. A single
 * 256-bit AES key under one alias in the Android Keystore seals them all. put and get share that
 * key and the byte layout.
 */
package io.selvetec.core

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.GeneralSecurityException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

// Secret Keep. Each value is sealed with AES-GCM under a key held in the
// Android Keystore and stored as the IV followed by the ciphertext.
// Keep.get answers null when a value is missing or cannot be unsealed.
object Keep {
    private const val KEY = "selvetec-keep"
    /**
     * get takes this many leading bytes as the IV that put prepended.
     */
    private const val IV = 12

    /**
     * Reuses the key stored under the alias when there is one. Only on first use does it generate
     * the key inside the Keystore, limited to GCM without padding.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(KEY, null) as? SecretKey)?.let { return it }
        val spec = KeyGenParameterSpec.Builder(
            KEY, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256).build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .apply { init(spec) }.generateKey()
    }

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("keep", Context.MODE_PRIVATE)

    fun put(ctx: Context, name: String, value: String?) {
        // A null value removes the entry instead of storing anything.
        if (value == null) return prefs(ctx).edit().remove(name).apply()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so each call gets a fresh one from the cipher, and the same value seals
        // differently every time.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        // Layout example: a 5-byte value gives a 12-byte IV, 5 bytes of ciphertext and a 16-byte
        // tag, 33 bytes in all before Base64.
        val sealed = cipher.iv + cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        prefs(ctx).edit()
            .putString(name, Base64.encodeToString(sealed, Base64.NO_WRAP))
            .apply()
    }

    fun get(ctx: Context, name: String): String? {
        val stored = prefs(ctx).getString(name, null) ?: return null
        return try {
            val sealed = Base64.decode(stored, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The 128-bit tag length matches the one used when the value was sealed.
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, sealed, 0, IV))
            // A value that was altered or sealed under another key fails the tag check here and
            // comes back as null.
            String(cipher.doFinal(sealed, IV, sealed.size - IV), Charsets.UTF_8)
        } catch (_: GeneralSecurityException) {
            null
        } catch (_: IllegalArgumentException) {
            // Not valid Base64: treated as absent.
            null
        }
    }
}
