package io.selvetec.app

import android.app.Activity
import android.hardware.biometrics.BiometricPrompt
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

// The second factor. A passkey in the OS's hardware keystore, held by
// the phone. Its private half never leaves. Signing needs a fingerprint.
object Phone {

    /**
     * The prefix keeps this passkey apart from Ring's key when both use the same slot name.
     */
    private fun alias(slot: String) = "selvetec-phone.$slot"

    // Destroy the passkey.
    fun forget(slot: String) {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        ks.deleteEntry(alias(slot))
    }

    // A P-256 coordinate is 32 bytes, always. The integer may lack a
    // leading zero or carry a sign byte, so fit it to the full width.
    private fun fixed(n: BigInteger): ByteArray {
        val raw = n.toByteArray()
        val out = ByteArray(32)
        val start = maxOf(0, raw.size - 32)
        // A 33-byte value with a sign byte starts copying at index 1 and fills all 32 bytes. A
        // 31-byte value starts at 0 and lands at offset 1, leaving one leading zero.
        System.arraycopy(raw, start, out, 32 - (raw.size - start), raw.size - start)
        return out
    }

    // Produce the passkey, locked behind biometry.
    // Returns the public half in x963 form, 0x04 | X(32) | Y(32), as
    // unpadded Base64URL. The private half remains in the keystore.
    fun make(slot: String): String {
        val spec = KeyGenParameterSpec.Builder(alias(slot),
            KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(true)
            .build()
        val kpg = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        kpg.initialize(spec)
        val kp = kpg.generateKeyPair()

        val pub = kp.public as ECPublicKey
        val w   = pub.w
        // 1 + 32 + 32 = 65 bytes, which becomes 87 characters of unpadded Base64URL.
        val x963 = byteArrayOf(0x04) + fixed(w.affineX) + fixed(w.affineY)
        return Base64.encodeToString(x963, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    // Sign `said` (as UTF-8) with the passkey after a fingerprint. The key
    // never leaves the keystore. done gets the ASN.1 signature as unpadded
    // Base64URL, or null if not confirmed.
    fun sign(activity: Activity, slot: String, title: String, detail: String, said: String, done: (String?) -> Unit) {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // error() throws IllegalStateException if the slot holds no private key.
        val priv = ks.getKey(alias(slot), null) as? PrivateKey
            ?: error("no key")

        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initSign(priv)

        // The Signature is initialized before the prompt so the fingerprint authorizes this very
        // instance. The key requires user authentication, so it signs only after success.
        confirm(activity, title, detail, BiometricPrompt.CryptoObject(sig)) { ok ->
            if (!ok) { done(null); return@confirm }
            // This runs on the main executor, only after authentication succeeded.
            sig.update(said.toByteArray(Charsets.UTF_8))
            done(Base64.encodeToString(sig.sign(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
        }
    }

}

// Confirm with a fingerprint. Calls done(true) on success, done(false)
// on Cancel or an authentication error.
fun confirm(activity: Activity, title: String, detail: String,
            crypto: BiometricPrompt.CryptoObject,
            done: (Boolean) -> Unit) {

    val prompt = BiometricPrompt.Builder(activity)
        .setTitle(title)
        .setDescription(detail)
        .setNegativeButton("Cancel", activity.mainExecutor) { _, _ -> done(false) }
        .build()

    // Both callbacks run on the main thread. A rejected finger is not an error, so the prompt
    // stays open and done is not called.
    prompt.authenticate(crypto, android.os.CancellationSignal(), activity.mainExecutor,
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = done(true)
            override fun onAuthenticationError(code: Int, text: CharSequence) = done(false)
        })
}
