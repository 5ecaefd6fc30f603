package io.selvetec.app

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.hardware.biometrics.BiometricPrompt
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

// Keeps mk on the phone, sealed with an AES key in the phone's own
// keystore. The key opens only on a fingerprint.
//
// One key per slot.
object Ring {

    // AES-256-GCM: 12-byte IV.
    private const val IV = 12

    /**
     * The prefix keeps this key apart from Phone's passkey when both use the same slot name.
     */
    private fun alias(slot: String) = "selvetec-ring.$slot"

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("ring", Context.MODE_PRIVATE)

    // Whether mk in this slot is on this phone. Only the fact, not the value.
    fun has(ctx: Context, slot: String) = prefs(ctx).contains(slot)

    // Destroy mk. The ciphertext and the key go together. mk cannot be reached afterwards.
    fun forget(ctx: Context, slot: String) {
        // apply() writes the preferences asynchronously. The key deletion below happens at once.
        prefs(ctx).edit().remove(slot).apply()
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        ks.deleteEntry(alias(slot))
    }

    private fun newKey(slot: String): SecretKey {
        val spec = KeyGenParameterSpec.Builder(alias(slot),
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true)
            .build()

        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        gen.init(spec)
        return gen.generateKey()
    }

    // Seal mk with a new key after a fingerprint; stores IV | ciphertext.
    // done(true) on success, done(false) otherwise.
    fun put(activity: Activity, slot: String, mk: String, done: (Boolean) -> Unit) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The cipher is initialized before the prompt so the fingerprint authorizes this cipher.
        // Generating under the same alias replaces any key already in the slot.
        cipher.init(Cipher.ENCRYPT_MODE, newKey(slot))

        confirm(activity, "Keep your keys on this phone", "They stay behind your fingerprint.",
            BiometricPrompt.CryptoObject(cipher)) { ok ->
            if (ok) {
                // The keystore chose the IV at init. A 32-byte mk gives a 12 + 32 + 16-byte tag =
                // 60-byte blob.
                val blob = cipher.iv + cipher.doFinal(mk.toByteArray(Charsets.UTF_8))
                prefs(activity).edit().putString(slot, Base64.encodeToString(blob, Base64.NO_WRAP)).apply()
            }
            done(ok)
        }
    }

    // Open mk on a fingerprint. The title and detail are shown in the prompt.
    // Calls done(mk) on success, or done(null) on cancellation or error.
    // done runs on the main thread.
    fun get(activity: Activity, slot: String, title: String, detail: String, done: (String?) -> Unit) {
        // A missing slot decodes to an empty blob, shorter than IV, so the spec below throws.
        val blob = Base64.decode(prefs(activity).getString(slot, "") ?: "", Base64.NO_WRAP)
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The first 12 bytes are the IV. A 128-bit tag matches what encryption appended.
        cipher.init(Cipher.DECRYPT_MODE, ks.getKey(alias(slot), null),
            GCMParameterSpec(128, blob, 0, IV))

        confirm(activity, title, detail, BiometricPrompt.CryptoObject(cipher)) { ok ->
            val mk = if (ok) String(cipher.doFinal(blob, IV, blob.size - IV), Charsets.UTF_8) else null
            done(mk)
        }
    }
}
